/*
 * Shows the version strings of the dash camera's components, taken from the client's settings, and
 * uploads a firmware image from the app assets to the camera over FTP. A confirmed update warning
 * keeps the screen on and asks the camera to stop recording; if that succeeds, it starts the
 * one-second pollRunnable and sets the app state to 2. The same confirm click starts a
 * FirmwareTask, which uploads the image on a background thread and checks it with a SIZE command.
 * On success, onPostExecute switches the Wi-Fi AP band away and back and then applies the
 * settings. Every failure path ends in showUpdateFailure, which undoes the update setup. fileSize,
 * handler and pollRunnable are shared by the task, the callbacks and the fragment.
 */
package com.ixtatia.dashcamng.android.firmware;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.dialog.CustomDialog;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.network.LogSender;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.util.AppUtils;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class FirmwareFragment extends BaseFragment {

    private TextView hwVersionView;
    private TextView appVersionView;
    private TextView micomVersionView;
    private TextView frontRadarVersionView;
    private TextView rearRadarVersionView;
    private TextView bootloaderVersionView;
    private TextView fwVersionView;
    /**
     * Shown only when an update is available; initActions picks its text from AppState readiness.
     */
    private DaimlerTextView fwInfoView;

    private ButtonRow updateButton;
    private ButtonRow supportButton;

    /**
     * The three dialogs are created once in initViews and reused; each caller sets the message,
     * buttons and listener again before show.
     */
    private CustomDialog updateFailDialog;

    private CustomDialog updateWarningDialog;
    private CustomDialog progressDialog;

    /**
     * A new FirmwareTask is made for each confirm click because an AsyncTask instance can execute
     * only once; this field keeps the latest one so onPause can cancel it.
     */
    private FirmwareTask updateTask;

    private SettingPreferences preferences;
    private LogSender logSender;
    /**
     * Set in initValues from the stored settings and read again when the failure dialog is
     * confirmed, to decide whether the update button is enabled.
     */
    private boolean updateAvailable = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    private Handler handler = new Handler();

    /**
     * Reschedules itself every 1000 ms on the main handler, so it runs until removeCallbacks is
     * called. Each openRecPlayer call runs on a new thread so the network request stays off the
     * main thread.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dashCamClient.openRecPlayer();
                }
            }).start();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Both outcomes send the email, so a failed log download still ends in an email.
     */
    LogSender.LogSenderListener logSenderListener = new LogSender.LogSenderListener() {
        @Override
        public void onDownloadComplete() {
            logSender.sendEmail();
        }

        @Override
        public void onDownloadFailed() {
            logSender.sendEmail();
        }
    };

    @Override
    protected int getLayoutResId()
    {
        return R.layout.fragment_software;
    }

    @Override
    protected void initViews()
    {
        updateFailDialog = new CustomDialog(getMainActivity());
        updateWarningDialog = new CustomDialog(getMainActivity());
        progressDialog = new CustomDialog(getMainActivity());

        // initButtons must run first because it creates updateButton, which is disabled a few
        // lines below when the app is not ready.
        initButtons();
        hwVersionView = rootView.findViewById(R.id.tv_hw_ver);
        appVersionView = rootView.findViewById(R.id.tv_app_ver);
        micomVersionView = rootView.findViewById(R.id.tv_micom_ver);
        frontRadarVersionView = rootView.findViewById(R.id.tv_front_radar_ver);
        rearRadarVersionView = rootView.findViewById(R.id.tv_rear_radar_ver);
        bootloaderVersionView = rootView.findViewById(R.id.tv_bootloader_ver);
        fwVersionView = rootView.findViewById(R.id.tv_fw_ver);
        fwInfoView = rootView.findViewById(R.id.tv_fw_info);

        // When the camera is not ready, only the app version row stays visible, because the other
        // values come from camera settings.
        if(!AppState.getInstance().isReady()) {
            hwVersionView.setVisibility(View.GONE);
            micomVersionView.setVisibility(View.GONE);
            frontRadarVersionView.setVisibility(View.GONE);
            rearRadarVersionView.setVisibility(View.GONE);
            bootloaderVersionView.setVisibility(View.GONE);
            fwVersionView.setVisibility(View.GONE);

            updateButton.setButtonEnabled(false);
        }
    }

    @Override
    protected void initValues()
    {
        preferences = dashCamClient.getSettings();
        // The result decides whether the update button can be enabled and whether the info text is
        // shown.
        updateAvailable = AppUtils.hasAnyUpdateAvailable(preferences);
        appVersionView.append(" " + AppUtils.getAppVersionName(getMainActivity()));
        hwVersionView.append(" " + preferences.getString("hw_version"));
        micomVersionView.append(" " + preferences.getString("micom_version"));
        frontRadarVersionView.append(" " + preferences.getString("radar_front_version"));
        rearRadarVersionView.append(" " + preferences.getString("radar_rear_version"));
        bootloaderVersionView.append(" " + preferences.getString("bootloader_version"));
        // Commas become dots and then "1.055" is cut to "1.05", so a stored "1,055" shows as
        // "1.05".
        fwVersionView.append(" " + preferences.getString("fw_version").replaceAll(",", ".").replace("1.055","1.05"));
    }

    @Override
    protected void initActions()
    {
        // The button needs both a ready camera and an available update; either one missing
        // disables it.
        if(AppState.getInstance().isReady() && updateAvailable) {
            updateButton.setButtonEnabled(true);
        } else {
            updateButton.setButtonEnabled(false);
        }

        if (updateAvailable) {
            fwInfoView.setVisibility(View.VISIBLE);
            if(AppState.getInstance().isReady()) {
                fwInfoView.setText(R.string.txt_fw_noti);
            } else {
                // When not ready, the extra update message is appended after the notice, separated
                // by a space.
                fwInfoView.setText(String.format("%s %s",
                        getLocalizedString(R.string.txt_fw_noti),
                        getLocalizedString(R.string.txt_update_message)));
            }
        } else {
            fwInfoView.setVisibility(View.GONE);
        }
        getMainActivity().setToolbarTitle(getLocalizedString(R.string.software));
    }

    @Override
    public void onPause() {
        // A visible progress dialog means an upload is under way, so leaving the screen cancels
        // the task and runs the same cleanup as a failed upload.
        if(progressDialog !=null && progressDialog.isShowing()) {
            cancelUpdateTask();
            showUpdateFailure();
        }
        super.onPause();
    }

    /**
     * Byte count of the asset being uploaded, written by the task and read by its progress
     * listener; onPreExecute resets it to 0 and the listener skips percent math while it is 0.
     */
    long fileSize = 0;

    private void cancelUpdateTask() {
        if(updateTask != null)
            updateTask.cancel(true);
    }
    /**
     * Runs the upload in doInBackground and the Wi-Fi reset or failure handling in onPostExecute,
     * which AsyncTask runs on the main thread. After cancel(true), AsyncTask does not call
     * onPostExecute.
     */
    private  class FirmwareTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A new FTP client belongs to each task, so connection state does not carry over between
         * update attempts.
         */
        FTPClient ftpClient = new FTPClient();
        private String hostAddress;
        /**
         * Last logged percentage; the listener logs only when the percentage changes.
         */
        int uploadProgress = 0;

        /**
         * Makes the listener act on cancellation once, even though isCancelled stays true for
         * every later block.
         */
        boolean cancelled = false;
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            try {
                try {
                    // A failed lookup returns false right away, and onPostExecute then shows the
                    // failure dialog.
                    InetAddress address = InetAddress.getByName("dashcam.example");
                    hostAddress = address.getHostAddress();
                    Logger.debugTagged("DashCamNg", "host : " + address.getHostAddress(), true);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return false;
                }

                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
                // Connects, logs in and moves to the root directory before any listing or upload.
                ftpClient.connect(hostAddress);
                ftpClient.login("guest", "guest");
                ftpClient.changeWorkingDirectory("/");
                // Binary mode sends the firmware bytes unchanged rather than converted as text.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.setBufferSize(4096);

                // Passive mode makes the client open the data connections to the server.
                ftpClient.enterLocalPassiveMode();
                FTPFile[] files = ftpClient.listFiles();

                // Remove firmware images already present on the camera
                for (FTPFile aFile : files) {
                    // The suffix match is case-sensitive, so only names ending in upper-case
                    // ".MUF" are deleted; each deletion result is only logged.
                    if(aFile.getName().endsWith(".MUF")) {
                        boolean deleted = ftpClient.deleteFile(aFile.getName());
                        Logger.debug(aFile.getName() + " file exist delete file : " + deleted);
                    }
                }
                String remoteFile = "MB_Dashcam.muf";
                InputStream inputStream = null;
                try {
                    AssetManager am = getMainActivity().getAssets();
                    inputStream = am.open("MB_Dashcam.muf");
                    // fileSize holds the count that available() reports for the asset stream; it
                    // drives the progress percentage and the size check after the upload.
                    fileSize = inputStream.available();
                    Logger.debug("It worked!");
                    Logger.error("fileSize : " + fileSize);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                // storeFile calls this listener while it copies the stream, on this background
                // thread, so the cancel check below runs during the upload.
                ftpClient.setCopyStreamListener(new CopyStreamListener() {
                    @Override
                    public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                        if(fileSize >0) {
                            // The product is computed as a long before the division, so large
                            // files do not overflow; for example, 2048 bytes of an 8192-byte file
                            // gives 2048 * 100 / 8192 = 25.
                            int percent = (int) (totalBytesTransferred * 100 / fileSize);
                            if(uploadProgress != percent){
                                Logger.debug("upload progress : " + percent + " //  " + streamSize);
                                uploadProgress = percent;

                            }
                            // This callback fires once per block. The cancelled flag keeps the
                            // disconnect to a single run after cancel(true). No logout here: the
                            // server answers it only after the transfer this thread is sending.
                            // The failure handling is left to onPause, which cancelled the task.
                            if(!cancelled && isCancelled()) {
                                Logger.debug("FTP upload cancelled");
                                cancelled = true;
                                try {
                                    ftpClient.disconnect();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void bytesTransferred(CopyStreamEvent event) {
                        // progress is tracked by the per-block callback above
                    }
                });

                try {
                    // The stream is closed even if storeFile throws, so the asset is not left
                    // open.
                    result = ftpClient.storeFile(remoteFile, inputStream);
                } finally {
                    inputStream.close();
                }

                // The size check waits three seconds after storeFile returns.
                Thread.sleep(3000);
                ftpClient.sendCommand("SIZE", remoteFile);

                String reply = ftpClient.getReplyString();

                // The size is the second space-separated token of the reply: "213 8192" gives
                // "8192". A reply with no space gives an empty string, which never matches.
                String remoteSize = reply.contains(" ")? reply.split(" ")[1] : "";

                if (result) {
                    // A stored file counts as success only if its remote size matches: fileSize
                    // 8192 and a reply token of "8192" give true. trim removes any line ending
                    // left on the reply token.
                    result = String.valueOf(fileSize).trim().equals(remoteSize.trim());
                } else {
                    Logger.debug("Failed to store file " + remoteFile
                            + " due to: " + ftpClient.getReplyString());
                }
                Logger.error("FileSize : " + fileSize + " // " + remoteSize + " == " + String.valueOf(fileSize).trim().equals(remoteSize.trim()));
                Logger.error("upload result " + result);
                inputStream.close();
            } catch (FTPConnectionClosedException | ConnectException e) {
                resetWifiBand();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // logs out and disconnects from server
                try {
                    ftpClient.logout();
                    ftpClient.disconnect();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Only a verified upload starts the Wi-Fi sequence; any error in its three chained
            // calls shows the failure dialog.
            if(result) {

                final int band = preferences.getInt("wifi_ap_band");
                // Math.abs(band - 1) gives the other band for the values 0 and 1: a stored 0 gives
                // 1 and a stored 1 gives 0. The stored band is then set back and the settings are
                // applied.
                dashCamClient.setWifiApBand(Math.abs(band-1), new HttpHelper.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        dashCamClient.setWifiApBand(band, new HttpHelper.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                dashCamClient.applyWifiSettings(new HttpHelper.ResponseCallback() {
                                    @Override
                                    public void onSuccess(String response) {
                                        // Stored after the Wi-Fi settings are applied, followed by
                                        // stopping the poll, clearing the fragment stack and
                                        // setting the app state to 0.
                                        preferences.putValue("try_fw_update", true);
                                        getMainActivity().showWifiStatus(false);

                                        if(handler != null){
                                            handler.removeCallbacks(pollRunnable);
                                        }
                                        progressDialog.dismiss();
                                        getMainActivity().clearFragmentStack();
                                        AppState.getInstance().setState((byte) 0);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        showUpdateFailure();
                                    }
                                });
                            }

                            @Override
                            public void onError(String error) {
                                showUpdateFailure();
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        showUpdateFailure();
                    }
                });

            } else {
                showUpdateFailure();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The fields are reset on the main thread before doInBackground starts, so each run
            // begins with no size, no progress and no cancel flag.
            fileSize = 0;
            cancelled = false;
            uploadProgress = 0;
            // The progress dialog has no buttons and cannot be cancelled, so the user cannot leave
            // the upload from it.
            showProgress(getLocalizedString(R.string.txt_fw_info));
        }
    }

    /**
     * Undoes the update setup from showUpdateWarning: polling is stopped, recording is turned back
     * on, ready_stop_fw_update is sent, keep-screen-on is removed and the toolbar dim is
     * removed.
     */
    private void showUpdateFailure() {
        // Stops the poll first, so openRecPlayer is not called again after the failure.
        if(handler != null){
            handler.removeCallbacks(pollRunnable);
        }
        dashCamClient.setRecording(true, null);
        dashCamClient.notifyFirmwareUploadComplete(null);
        if(progressDialog !=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getMainActivity().setToolbarDim(true);
        Logger.error("FW update fail -> Notify & go back to main");
        // The dialog is built inside runOnUiThread because this method is also reached from
        // network callbacks.
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (updateFailDialog.isShowing()) {
                    updateFailDialog.dismiss();
                }
                updateFailDialog.setMessage(getLocalizedString(R.string.txt_fw_faild));
                updateFailDialog.setProgressVisible(false);
                updateFailDialog.showButtons();
                updateFailDialog.setLeftButton(true, getLocalizedString(R.string.btn_confirm));
                updateFailDialog.setRightButton(false, null);
                updateFailDialog.setButtonListener(new CustomDialog.ButtonListener() {
                    @Override
                    public void onLeftClick() {
                        updateFailDialog.dismiss();
                        // Confirming sets state 2 and then checks readiness and updateAvailable
                        // again to decide whether the update button is enabled.
                        AppState.getInstance().setState((byte) 2);
                        if(AppState.getInstance().isReady() && updateAvailable) {
                            updateButton.setButtonEnabled(true);
                        } else {
                            updateButton.setButtonEnabled(false);
                        }

                    }
                });
                updateFailDialog.setCancelable(false);
                updateFailDialog.show();
            }
        });
        Logger.error("dialog : showing : " + updateFailDialog.isShowing());
    }

    private void initButtons()
    {
        updateButton = new ButtonRow(rootView, R.id.btn_firmware_update);
        updateButton.setLabelText(getLocalizedString(R.string.txt_update_button));
        // The update button only opens the warning dialog; the upload starts when the user taps
        // continue.
        updateButton.setClickCallback(this::showUpdateWarning);

        supportButton = new ButtonRow(rootView, R.id.btn_support_link);
        supportButton.setLabelText(getLocalizedString(R.string.support_link));
        supportButton.setClickCallback(this::onSupportClick);
    }

    private void onSupportClick()
    {
        // The LogSender is created on the first support click and reused; it reports back through
        // logSenderListener.
        if(logSender ==null)
            logSender = new LogSender(getMainActivity(),dashCamClient, logSenderListener);
        // A ready camera has its logs downloaded first, and the listener then sends the email;
        // otherwise the email goes out at once.
        if(AppState.getInstance().isReady()) {
            logSender.downloadLogs();
        } else {
            logSender.sendEmail();
        }
    }

    private void showUpdateWarning() {
        updateWarningDialog.setMessage(getLocalizedString(R.string.txt_fw_warning));
        updateWarningDialog.setProgressVisible(false);
        updateWarningDialog.setLeftButton(true,  getLocalizedString(R.string.txt_continue));
        updateWarningDialog.setRightButton(true, getLocalizedString(R.string.btn_cancel));
        updateWarningDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                Logger.debugIf("onpositive", true);
                // The screen stays on for the whole update; showUpdateFailure clears this flag.
                getMainActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The poll starts and the state becomes 2 only if the camera confirms that
                // recording stopped. The upload below starts right away and does not wait for that
                // reply.
                dashCamClient.setRecording(false, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if(handler != null) {
                            handler.removeCallbacks(pollRunnable);
                            // removeCallbacks before postDelayed keeps only one poll chain running
                            // if the user confirms more than once.
                            handler.postDelayed(pollRunnable, 1000);
                            AppState.getInstance().setState((byte) 2);
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }
                });

                updateTask = new FirmwareTask();
                updateTask.execute();
            }

            @Override
            public void onRightClick() {
                super.onRightClick();
                Logger.debugIf("onnegative", true);
            }
        });
        updateWarningDialog.show();
    }

    /**
     * Stops the poll and hides the progress dialog. The warning and failure dialogs stay open only
     * while the app state is 2.
     */
    public void stopUpdateUi() {
        if(handler != null){
            handler.removeCallbacks(pollRunnable);
        }
        if(progressDialog !=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        if(AppState.getInstance().getState() != 2) {
            if(updateWarningDialog!=null && updateWarningDialog.isShowing()){
                updateWarningDialog.dismiss();
            }
            if(updateFailDialog!=null && updateFailDialog.isShowing()){
                updateFailDialog.dismiss();
            }
        }

    }

    private void showProgress(String message)
    {
        // A dialog that is already showing is dismissed and shown again with the new settings.
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        // The update button is disabled while the progress dialog is up; the failure dialog's
        // confirm handler can enable it again.
        updateButton.setButtonEnabled(false);
        updateButton.clearAnimation();
        if (TextUtils.isEmpty(message))
        {
            progressDialog.setMessageVisible(false);
        } else
        {
            progressDialog.setMessageVisible(true);
            progressDialog.setMessage(message);
        }
        progressDialog.setLeftButton(true, getLocalizedString(R.string.btn_confirm));
        progressDialog.setProgressVisible(true);
        progressDialog.hideButtons();
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs after a lost or refused FTP connection. It switches the AP band away and back, like the
     * success path, but it leaves try_fw_update and the app state unchanged. Its error callbacks
     * do nothing.
     */
    private void resetWifiBand() {
        final int band = preferences.getInt("wifi_ap_band");
        dashCamClient.setWifiApBand(Math.abs(band-1), new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                dashCamClient.setWifiApBand(band, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        dashCamClient.applyWifiSettings(new HttpHelper.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                getMainActivity().showWifiStatus(false);

                                if(handler != null){
                                    handler.removeCallbacks(pollRunnable);
                                }
                                progressDialog.dismiss();
                                getMainActivity().clearFragmentStack();
                            }

                            @Override
                            public void onError(String error) {

                            }
                        });
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }

            @Override
            public void onError(String error) {

            }
        });
    }
}
