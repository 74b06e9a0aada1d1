/*
 * Receives a camera stream as UDP datagrams, reassembles each JPEG frame and draws it, scaled,
 * onto a SurfaceHolder. run() first sends a "live=" request to the target address and then loops.
 * A datagram that starts with the "--jpeg--" marker carries a 12-byte header with the frame length
 * and begins a new frame, and other datagrams are appended to the frame being collected. When the
 * next header arrives, the previous frame is decoded and drawn only if its collected size matches
 * the announced length. The UI thread writes the view size and display mode, and stopStream closes
 * the socket so that the blocked receive fails and the loop ends.
 */
package com.ixtatia.dashcamng.android.view.mjpegplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.view.PullToRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class UdpStreamThread extends Thread {
    
    private final SurfaceHolder surfaceHolder;

    /**
     * Opened in the constructor and replaced by sendStartRequest; it stays null if opening failed.
     */
    private DatagramSocket socket;
    private InetAddress address;

    // selects the value of the "live=" start request
    private boolean frontCamera = false;

    /**
     * Loop flag for run; cleared by stopStream or by an I/O error in receive.
     */
    private boolean running;
    /**
     * Assigned by LiveViewUDP after construction and set to null after an I/O error, so only the
     * first error is reported.
     */
    public LiveViewUDP.StateListener stateListener;

    /**
     * Written by LiveViewUDP.setDisplayMode. Its value only decides whether the rectangles are
     * recomputed, because updateRects does not read it.
     */
    public int displayMode;
    private int lastDisplayMode;

    // ref stuff to display the image nicely
    private Rect destRect;
    /**
     * Kept null so that drawBitmap uses the whole bitmap as its source.
     */
    private Rect sourceRect;
    /**
     * Written from setViewSize while holding the surfaceHolder lock; the last* copies hold the
     * sizes the current destRect was computed for.
     */
    private int viewWidth, viewHeight;
    private int lastViewWidth, lastViewHeight;
    /**
     * Size of the last decoded bitmap, compared with the last* values to detect a change in frame
     * size.
     */
    private int frameWidth = 0, frameHeight = 0;
    private int lastFrameWidth = 0, lastFrameHeight = 0;

    // Stuff for handling and showing the bitmap
    private Bitmap bitmap;
    private Canvas canvas = null;
    /**
     * Opaque black fill, used to clear the whole canvas before each frame.
     */
    private Paint paint;

    // This is a thread which receives the stream over UDP, decodes each frame
    // into a bitmap and draws it on the surface.
    public UdpStreamThread(SurfaceHolder surfaceholder, boolean frontCamera,
                           View view, String ipAddress) {

        surfaceHolder = surfaceholder;

        this.frontCamera = frontCamera;
        running = true;
        stateListener = null;

        // A view that has not been laid out yet reports 0 here; surfaceChanged supplies the real
        // size later.
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();

        // Open a socket and set a timeout.
        try {
            address = InetAddress.getByName(ipAddress);
            socket = new DatagramSocket();
            // A receive with no data for 20 s throws SocketTimeoutException, an IOException, which
            // run treats as a connection error.
            socket.setSoTimeout(20000);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        lastViewWidth = viewWidth;
        lastViewHeight = viewHeight;
        // Until the first frame arrives, the target rectangle covers the whole view.
        destRect = new Rect(0, 0, viewWidth, viewHeight);
        sourceRect = null;
        displayMode = 500;
        lastDisplayMode = 500;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(255, 0, 0, 0);
    }

    // just a helper function to make informing the state listener a little more clear
    private void notifyState(int state) {
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    // calculate the destRect which will be used to scale the bitmap to fill the
    // widget as best as possible.
    private void updateRects(int frameWidth, int frameHeight) {

        int nw, nh, left, top;
        float imageratio;

        // For example, a 640x480 frame in a 1080x1920 view gives ratio 1.333 and nh 810, so the
        // result is (0,555,1080,1365); in a 1920x1080 view nh would be 1440 > 1080, so nh becomes
        // 1080, nw 1440, left 240 and top 0.
        imageratio = (float) frameWidth / frameHeight;
        nw = viewWidth;
        nh = (int) (nw / imageratio);

        if (nh > viewHeight) {
            nh = viewHeight;
            nw = (int) (nh * imageratio);
        }

        left = (viewWidth / 2) - (nw / 2);
        top = (viewHeight / 2) - (nh / 2);

        destRect = new Rect(left, top, left + nw, top + nh);
        sourceRect = null;
    }

    /**
     * Replaces the constructor's socket with a fresh one and does nothing when the constructor
     * failed to open a socket.
     */
    private void sendStartRequest() throws SocketException {
        if (socket != null) {
            socket.close();
            socket.disconnect();
            socket = new DatagramSocket();
            socket.setSoTimeout(20000);
            // The front camera sends "live=0" and any other camera sends "live=1".
            int live = 0;
            if (!frontCamera) {
                live = 1;
            }
            String cameraFormat = "live=" + live;
            byte data[] = cameraFormat.getBytes();
            DatagramPacket startRequest = new DatagramPacket(data, data.length,
                    address, 9090);
            try {
                socket.send(startRequest);
                running = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // This updates the view size used to scale the displayed frame
    void setViewSize(int width, int height) {
        // the surface has changed size; update the bitmap dimensions to fit in
        // the new size
        synchronized (surfaceHolder) {
            viewWidth = width;
            viewHeight = height;
        }
    }

    // call this to stop playing the stream.
    void stopStream() {
        // Closing the socket makes a blocked receive in run throw a SocketException, which ends
        // the loop through the IOException handler.
        if (socket != null) {
            socket.close();
            socket.disconnect();
        }
        running = false;
    }

    // this is the meat of the class, it is a thread to read the data and pass
    // it to the bitmap drawer.
    public void run() {

        try {
            sendStartRequest();
        } catch (SocketException e1) {
            e1.printStackTrace();
        }

        // Datagrams longer than this buffer are cut to 1024 bytes, so a header datagram carries at
        // most 1012 payload bytes.
        byte[] data = new byte[1024];
        // Buffer for a single datagram.
        long frameLength = 0;
        // length of the current frame as announced in its header.

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // This collects the bytes of the current frame.

        int errorCount = 1;

        // One packet and its backing array are reused for every receive, so imgbytes is the same
        // array each time and its contents are overwritten.
        DatagramPacket dataPacket = new DatagramPacket(data, 1024,
                address, 9090);
        // Both counters start at 1 and only feed the logged error ratio; for example, total 9 and
        // errorCount 3 log 33.3.
        int total = 1;

        while (running) {
            canvas = null;

            try {
                // wait for the next datagram
                socket.receive(dataPacket);
                byte[] imgbytes = dataPacket.getData();

                // The whole buffer, including stale bytes past getLength, is turned into text only
                // to test for the marker.
                String metaData = new String(imgbytes, 0, imgbytes.length, StandardCharsets.UTF_8);
                if (metaData.indexOf("--jpeg--") > 0) {
                    Logger.debugTagged(PullToRefreshLayout.TAG, "--jpeg-- pos : " + metaData.indexOf("--jpeg--"), true);
                }
                if (metaData.startsWith("--jpeg--")) {
                    // if a frame has already been collected, draw it
                    if (frameLength > 0) {
                        // A mismatch means that datagrams were lost or were rejected by the length
                        // check below, so the frame is dropped and counted as an error.
                        if (frameLength != baos.size()) {
                            bitmap = null;
                            total++;
                            errorCount++;
                            float errorRatio = ((float) errorCount / total) * 100;
                            Logger.debugTagged("udp image", "total count : " + total + " error count : " + errorCount + " ratio : " + errorRatio, true);
                        } else {
                            total++;
                            byte[] b = baos.toByteArray();
                            // decodeByteArray returns null for data it cannot decode, which skips
                            // drawing for this frame.
                            bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                        }

                        if (bitmap != null) {
                            frameWidth = bitmap.getWidth();
                            frameHeight = bitmap.getHeight();

                            // we cache the frame var and rects to store to see if it
                            // has changed
                            // if the size has changed we reset the rects as below:
                            if (frameWidth != lastFrameWidth
                                    || frameHeight != lastFrameHeight) {
                                updateRects(bitmap.getWidth(), bitmap.getHeight());

                                lastFrameHeight = frameHeight;
                                lastFrameWidth = frameWidth;
                            }

                            // do the same sort of thing if the viewsize has changed.
                            else if (viewWidth != lastViewWidth
                                    || viewHeight != lastViewHeight) {
                                updateRects(bitmap.getWidth(), bitmap.getHeight());

                                lastViewWidth = viewWidth;
                                lastViewHeight = viewHeight;
                            }

                            else if (displayMode != lastDisplayMode){
                                updateRects(bitmap.getWidth(), bitmap.getHeight());
                                lastDisplayMode = displayMode;
                            }

                            try {
                                // lockCanvas returns null when the surface is not available, and
                                // then nothing is drawn or posted.
                                canvas = surfaceHolder.lockCanvas(); // get the surface

                                synchronized (surfaceHolder) {

                                    if (canvas != null && bitmap != null) {
                                        // clear the canvas
                                        canvas.drawRect(0.0F,
                                                0.0F,
                                                canvas.getWidth(),
                                                canvas.getHeight(), paint);

                                        // draw the frame
                                        canvas.drawBitmap(bitmap, sourceRect,
                                                destRect, null);
                                    }
                                }
                            } finally {
                                if (canvas != null) {
                                    // Posting in finally releases the canvas lock even if drawing
                                    // throws.
                                    surfaceHolder.unlockCanvasAndPost(canvas);
                                }
                            }
                        }

                        // once we have read in a complete frame and drawn it to
                        // the
                        // screen it is time to start another.
                        baos.reset();
                    }

                    // The frame length is stored in bytes 8 to 11 of the 12-byte header.
                    frameLength = ((imgbytes[11]) << 24) + ((imgbytes[10] & 0xFF) << 16) + ((imgbytes[9] & 0xFF) << 8) + (imgbytes[8] & 0xFF);
                    // Payload after the 12-byte header; for example, a full 1024-byte datagram
                    // gives 1012 bytes, and these are kept only if they do not exceed the
                    // announced length.
                    int headerDataLength = dataPacket.getLength() - 12;
                    if (headerDataLength > 0 && headerDataLength <= frameLength) {
                        baos.write(imgbytes, 12, headerDataLength);
                    }
                } else if (baos.size() + (long) dataPacket.getLength() <= frameLength) {
                    // only collect as many bytes as the header announced
                    baos.write(imgbytes, 0, dataPacket.getLength());
                }

            } catch (IOException e) {
                // Any I/O failure, including a timeout or a closed socket, reports
                // CONNECTION_ERROR once and ends the loop.
                notifyState(LiveViewUDP.ConnectionState.CONNECTION_ERROR.ordinal());
                running = false;
                stateListener = null;
                e.printStackTrace();
            } catch (Exception e) {
                // Other exceptions are only logged, and the loop goes on with the next datagram.
                e.printStackTrace();
            }
        }
    }
}
