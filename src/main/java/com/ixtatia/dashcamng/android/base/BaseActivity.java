/*
 * Receives legal-info update broadcasts through an inner LegalInfoReceiver registered with the
 * local broadcast manager. It forwards loading, failure and package-list events to empty hook
 * methods that subclasses may override. startTimeCheck registers the receiver and stopTimeCheck
 * unregisters it. The first update-check result is stored and starts a polling task, which waits
 * until more than 300 ms pass with no newer result and then reports the stored flag through
 * onTimeChecked.
 */
package com.ixtatia.dashcamng.android.base;

import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.legalinfo.LegalInfoHelper;
import app.legalinfo.LegalInfoReceiver;
import app.legal.model.LegalInfoPackageList;
import com.ixtatia.dashcamng.android.util.Logger;

/**
 * Base activity that listens for the results of the legal info update check.
 */
public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * Set by the first check result and never reset, so only that result ever starts the polling
	 * task for this activity instance.
	 */
	private boolean updateChecked = false;
	private long lastCheckTime = 0;
	private Handler handler = new Handler();
	private UpdateListener updateChecker;
	private boolean updateRequired = true;
	
	protected void onPackageListFetched(LegalInfoPackageList packages){}
	protected void onTimeChecked(boolean updateRequired){}
	protected void onUpdateStarted(){};
	protected void onUpdateFailed(){}

	// Waits until more than 300 ms have passed since the last update check result.
	private Runnable timeCheckTask = new Runnable(){
		@Override
		public void run() {
			
			Thread trd = new Thread(new Runnable(){
				@Override
				public void run() {
					// Example: a result at t=1000 and a poll at t=1200 gives 200, not above 300,
					// so the check reposts; at t=1400 the gap is 400 and onTimeChecked fires. The
					// first pass runs on a new thread, but reposts run this inner runnable
					// directly on the handler's thread.
					if (System.currentTimeMillis() - lastCheckTime > 300) {
						Logger.debugTagged("DashCamNg", "time checker  : " + (System.currentTimeMillis() - lastCheckTime), true);
						onTimeChecked(updateRequired);
						handler.removeCallbacks(this);
					}else{
						handler.postDelayed(this, 200);
					}
				}});
			trd.start();
		}};
		
	
	/**
	 * Registers the update listener if it is not registered yet.
	 */
	protected void startTimeCheck() {
		if (updateChecker == null) {
			// Created once and reused, so later start calls only re-register the same receiver.
			updateChecker = new UpdateListener(LocalBroadcastManager.getInstance(this));
		}
		
		if (!updateChecker.isRegistered()) {
			updateChecker.register();
		}
		
	}
	
	public void showLegalInfo(){
		LegalInfoHelper.showLegalInfo(this, "2178_1", com.ixtatia.dashcamng.android.legal.LegalInfoHelper.detectLanguage(this),"");

	}

	/**
	 * Unregisters the update listener if it is registered.
	 */
	protected void stopTimeCheck() {
		if (updateChecker != null && updateChecker.isRegistered()) {
			updateChecker.unregister();
		}
	}
	
	private class UpdateListener extends LegalInfoReceiver {
		public UpdateListener(LocalBroadcastManager broadcastManager) {
			super(broadcastManager);
		}
	
		@Override
		public void onHideLoadingScreen() {
			onUpdateFailed();
		}
	
		@Override
		public void onLegalInfoPackageListFetched(LegalInfoPackageList packages) {
			Logger.debugTagged("DashCamNg", "onLegalInfoPackageListFetched : " ,true);
			onPackageListFetched(packages);
		}
	
		@Override
		public void onShowLoadingScreen() {
			onUpdateStarted();
		}
	
		@Override
		public void onUpdateCheckCompleted(boolean updateRequired) {
			// Every result refreshes the timestamp, even after the first, which pushes back the
			// moment the polling task reports.
			lastCheckTime = System.currentTimeMillis();
			Logger.debugTagged("DashCamNg", "onUpdateCheckCompleted : " + lastCheckTime + " :: " + updateRequired ,true);
			if(!updateChecked){
				updateChecked = true;
				// Only the first result's flag is kept; later results change nothing but the
				// timestamp.
				BaseActivity.this.updateRequired = updateRequired;
				handler.post(timeCheckTask);
			}
		}
	}
	
}
