/*
 * Shows a live camera stream on a SurfaceView. connect() reports progress to a caller-supplied
 * Handler, stops any earlier UdpStreamThread and builds a new one bound to this view's
 * SurfaceHolder, and a ConnectTask then starts that thread once it reports CONNECTED. The thread
 * reports later state changes back as ConnectionState ordinals through StateListener, and
 * updateState turns these into Handler messages carrying the state's name. Surface callbacks and
 * setDisplayMode pass size and mode changes to the running thread, and stopStream closes its
 * socket and joins it.
 */
package com.ixtatia.dashcamng.android.view.mjpegplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixtatia.dashcamng.android.util.Logger;

public class LiveViewUDP extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * The stream thread sends ordinals that updateState maps back with values(), so reordering
	 * these constants changes what each reported number means.
	 */
	public enum ConnectionState {
		DISCONNECTED,
		CONNECTION_PROGRESS,
		CONNECTED,
		CONNECTION_ERROR,
		STOPPING_PROGRESS
	};

	// receives state changes (ordinal of ConnectionState) from the stream thread
	interface StateListener {
		void onStateChanged(int state);
	}

	private ConnectionState state;
	/**
	 * Set true in ConnectTask.doInBackground and reset in onPostExecute and stopStream; connect
	 * only builds and starts a new thread while it is false.
	 */
	private boolean connected = false;
	private UdpStreamThread streamThread;
	private SurfaceHolder surfaceHolder;
	private Handler handler;
	private ConnectTask connectTask;

	public LiveViewUDP(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		state = ConnectionState.DISCONNECTED;
		setKeepScreenOn(true);
	}

	/**
	 * The message object is the enum name, for example "CONNECTED"; nothing is sent until connect
	 * has supplied a handler.
	 */
	private void sendStateMessage() {
		if (handler != null) {
			Message m = handler.obtainMessage();
			m.obj = state.toString();
			handler.sendMessage(m);
		}
	}

	/**
	 * The argument must be a valid ordinal, otherwise values()[state] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void updateState(int state) {
		this.state = ConnectionState.values()[state];
		sendStateMessage();
		Logger.debugTagged("state", this.state.toString(), true);
	}

	private void startStreamThread(boolean frontCamera, String ipAddress) {
		Logger.debugTagged("State : ", "Set Thread", true);

		if (streamThread == null) {
			streamThread = new UdpStreamThread(surfaceHolder, frontCamera, this,
					ipAddress);
			// The listener is called on the stream thread, so updateState and its handler message
			// run there and not on the UI thread.
			streamThread.stateListener = state -> updateState(state);
		} else {
			// stopStream sets streamThread to null, so the recursive call always takes the first
			// branch and recurses only once.
			stopStream(); // wait for thread to stop if we are already running one
			startStreamThread(frontCamera, ipAddress);
		}
	}

	// start showing the live stream from the given address
	public void connect(boolean frontCamera, Handler handler, String ipAddress) {
		// This progress message goes to the previous handler, if any, because the new one is
		// stored only after it.
		state = ConnectionState.CONNECTION_PROGRESS;
		sendStateMessage();
		this.handler = handler; // we inform this handler about state changes
		// stopStream also resets connected to false, so the branch below runs unless a ConnectTask
		// sets it again in between.
		stopStream(); // wait for thread to stop if we are already running one
		if (!connected) {
			startStreamThread(frontCamera, ipAddress);
			connectTask = new ConnectTask();
			connectTask.execute();
		}
	}

	/**
	 * The stream thread is started only from onPostExecute, which runs on the UI thread after
	 * doInBackground has recorded CONNECTED.
	 */
	@SuppressLint("StaticFieldLeak")
	public class ConnectTask extends AsyncTask<String, Void, Void> {

		public void notifyState() {
			if (handler != null) {
				Message m = handler.obtainMessage();
				m.obj = state.toString();
				handler.sendMessage(m);
			}
		}

		@Override
		protected Void doInBackground(String... uri) {

			try {
				connected = true;
				// and now it's actually connected.
				state = ConnectionState.CONNECTED;
			} catch (Exception e) {
				state = ConnectionState.CONNECTION_ERROR;
				notifyState();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			if (state == ConnectionState.CONNECTED) {
				Logger.debugTagged("TAG", "connected", true);
				streamThread.start();// start thread
				notifyState();
				// Cleared after starting so that a later connect call is not skipped.
				connected = false;
			}
		}
	}

	// stop playback
	public void stopStream() {
		Logger.debugTagged("State : ", "stop", true);
		if (streamThread != null) {
			streamThread.stopStream();
			// The join is retried after each interrupt, so the caller blocks until the thread's
			// run loop has returned.
			boolean retry = true;
			while (retry) {
				try {
					streamThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			streamThread = null;
		}
		try {
			if (connectTask != null) {
				// A cancelled AsyncTask does not run onPostExecute, so a pending task no longer
				// starts a thread.
				connectTask.cancel(true);
			}
			connected = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// set the display mode; a change makes the stream thread recalculate the drawing area
	public void setDisplayMode(int mode) {
		if (streamThread != null) {
			// The thread compares this with its last used mode on the next frame and recomputes
			// the drawing rectangles if they differ.
			streamThread.displayMode = mode;
		}
	}

	// callback for when the surface has been created
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (streamThread != null) {
			// surfaceCreated gets no dimensions, so the view's current size is passed on.
			streamThread.setViewSize(getWidth(), getHeight());
		}
	}

	// Callback to resize the inner view to fit the resized surface
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		if (streamThread != null) {
			streamThread.setViewSize(width, height);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
	}
}
