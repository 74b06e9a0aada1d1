/*
 * Sends control, query and setting requests to the dash camera's HTTP CGI endpoints, and for the
 * bulk settings query copies the parsed reply into SettingPreferences. A single shared instance,
 * built from the first Context passed to getInstance, holds the preferences store and a remembered
 * recording flag. Most methods build a query string starting with "?" and hand it, with one of
 * three fixed URLs (command, query or set), to HttpHelper, passing the caller's ResponseCallback
 * straight through. loadSettings and getAudioRecording instead wrap the reply in their own
 * ResponseCallback, write results into the shared settings and report to an ActionCallback.
 * openRecPlayer alone bypasses HttpHelper, posting through HttpURLConnection on a background
 * thread via KeepAliveTask.
 */
package com.ixtatia.dashcamng.android.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.network.HttpHelper.ResponseCallback;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.session.AppState;

/**
 * IO with Dashcam NG
 */

public class DashCamClient {
    private static final String TAG = "j";
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DashCamClient instance;

    private SettingPreferences settings;
    /**
     * Starts as true, so a first setRecording(true) sends nothing, while a first
     * setRecording(false) sends the stop request.
     */
    private boolean recording = true;

    private DashCamClient(Context context) {
        // The preferences store lives as long as the shared instance and is the one loadSettings
        // and getAudioRecording write into.
        settings = new SettingPreferences(context);
    }

    /**
     * Get instance
     *
     * @return DashCamClient
     */
    public static DashCamClient getInstance(Context context) {
        // The Context is used only when the instance is first built; later calls ignore their
        // argument and return the existing object.
        if (instance == null) {
            instance = new DashCamClient(context);
        }
        return instance;
    }

    /**
     * Command URL
     *
     * @return String
     */
    private String commandUrl() {
        // Action requests such as recording, formatting and resets go here; reads use queryUrl and
        // named-value writes use setUrl.
        return "http://dashcam.example/req-cmd.cgi";
    }

    /**
     * Query URL
     *
     * @return String
     */
    private String queryUrl() {
        return "http://dashcam.example/req-get.cgi";
    }

    /**
     * Set URL
     *
     * @return String
     */
    private String setUrl() {
        return "http://dashcam.example/req-set.cgi";
    }

    /**
     * A null value comes back as null, so a String.format caller writes the text "null" into the
     * query. Otherwise the value is form-encoded, for example "my cam&1" becomes "my+cam%261".
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this checked exception is
            // rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts or stops DashCam recording, only when the state changes
     *
     * @param enable   true to start, false to stop
     * @param callback HttpHelper.ResponseCallback
     */
    public void setRecording(boolean enable, ResponseCallback callback) {
        Logger.debugTagged(TAG, "call recording state : " + enable, true);
        // A request goes out only when the asked state differs from the remembered one. With
        // recording true, setRecording(true) sends nothing; setRecording(false) posts
        // "?stop_recording=0".
        if (enable != recording) {
            String params = "?" + (enable ? "start_recording" : "stop_recording=0");
            HttpHelper.post(commandUrl(), params, callback);
        }
        // The flag is updated whether or not a request was sent, and without waiting for the
        // device's answer.
        recording = enable;
    }

    public void applyWifiChanges(ResponseCallback callback) {
        // Formatting a single %s only yields "?apply_wifi_param".
        String params = String.format(Locale.US, "?%s", "apply_wifi_param");
        HttpHelper.post(commandUrl(), params, callback);
    }

    public void applyWifiSettings(ResponseCallback callback) {
        // Posts exactly the same request as applyWifiChanges.
        String params = String.format(Locale.US, "?%s", "apply_wifi_param");
        HttpHelper.post(commandUrl(), params, callback);
    }

    /**
     * Format SD card
     *
     * @param callback HttpHelper.ResponseCallback
     */
    public void formatSdCard(ResponseCallback callback) {
        Logger.debugTagged(TAG, "call sdFormat", true);
        HttpHelper.post(commandUrl(), "?sdcard_format", callback);
    }

    /**
     * Reset device
     *
     * @param callback HttpHelper.ResponseCallback
     */
    public void factoryReset(ResponseCallback callback) {
        Logger.debugTagged(TAG, "call factory reset", true);
        HttpHelper.post(commandUrl(), "?factory_setting", callback);
    }

    /**
     * Start event recording
     *
     * @param callback HttpHelper.ResponseCallback
     */
    public void recordEvent(ResponseCallback callback) {
        Logger.debugTagged(TAG, "call eventRecording", true);
        HttpHelper.post(commandUrl(), "?event_trigger", callback);
    }

    /**
     * Take photo
     *
     * @param callback HttpHelper.ResponseCallback
     */
    public void takePhoto(ResponseCallback callback) {
        Logger.debugTagged(TAG, "call takePhoto", true);
        HttpHelper.post(commandUrl(), "?photo_shot", callback);
    }


    /**
     * Disconnect socket
     *
     * @param callback HttpHelper.ResponseCallback
     */
    public void disconnectSocket(ResponseCallback callback) {
        // Unlike the other commands, this is a GET to port 8081 with the command carried in the
        // URL itself.
        HttpHelper.get("http://dashcam.example:8081?cmd=cmd_disconnect_socket", callback);
    }

    /**
     * Enable wifi sleep mode or disable, "preventing" it
     *
     * @param enable   Boolean
     * @param callback HttpHelper.ResponseCallback
     */
    public void setWifiHold(boolean enable, ResponseCallback callback) {
        // When the app state is not ready, nothing is sent and the callback is never invoked.
        if (AppState.getInstance().isReady()) {
            String params = String.format(Locale.US, "?%s", enable ? "hold_wifi_timeout" : "resume_wifi_timeout");
            HttpHelper.post(commandUrl(), params, callback);
        }
    }

    /**
     * Smartphone can request Dashcam's wifi AP SSID
     *
     * @param callback HttpHelper.ResponseCallback
     */
    public void getWifiApSsid(ResponseCallback callback) {
        String params = String.format(Locale.US, "?%s", "wifi_ap_ssid");
        HttpHelper.post(queryUrl(), params, callback);
    }

    /**
     * Sends a single keep-alive request on a background thread
     */
    public void openRecPlayer() {
        // shutdown after execute lets the one queued task run to completion while refusing new
        // tasks, so the pool's threads can end once it finishes.
        ExecutorService executor = Executors.newFixedThreadPool(5);
        KeepAliveTask task = new KeepAliveTask(commandUrl(), "?view_rec_player");
        executor.execute(task);
        executor.shutdown();
    }

    /**
     * Inner class holding the target URL and command string for one POST; its outcome is only
     * logged and never reported back to a caller.
     */
    public class KeepAliveTask implements Runnable {

        private String params;
        private String url;

        KeepAliveTask(String url, String params) {
            this.url = url;
            this.params = params;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            BufferedReader in = null;
            try {
                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // Connecting may take up to 3000 ms and waiting for data up to 2000 ms before the
                // call throws and the failure is logged below.
                connection.setConnectTimeout(3 * 1000);
                connection.setReadTimeout(2 * 1000);
                connection.setDoInput(true);
                // The command travels as a "Params" request header, not in the URL or the body.
                connection.setRequestProperty("Params", params);

                // Any status other than 200 is logged with its code and the body is not read.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    in = new BufferedReader(new InputStreamReader(is));
                    // The body is read six characters at a time and appended until read returns -1
                    // at end of stream.
                    char[] buffer = new char[6];
                    int numRead;
                    StringBuilder builder = new StringBuilder();
                    while ((numRead = in.read(buffer, 0, buffer.length)) > 0) {
                        builder.append(new String(buffer, 0, numRead));
                    }

                    String debug;
                    // An empty body is logged as an error. A body starting with "Failed" logs an
                    // extra error line, then is logged like any other reply.
                    if (TextUtils.isEmpty(builder.toString())) {
                        debug = "error : response empty";
                    } else if (builder.toString().startsWith("Failed")) {
                        Logger.debug("error : response failed");
                        debug = "keepalive " + builder.toString();
                    } else {
                        debug = "keepalive " + builder.toString();
                    }
                    Logger.debug(debug);
                } else {
                    Logger.debug("error : network response : " + connection.getResponseCode());
                }
            } catch (Exception e) {
                // Every failure, including timeouts and malformed URLs, ends here as a log line;
                // nothing is rethrown.
                Logger.debug("error : " + e.getMessage());
            } finally {
                // The reader and the connection are released whether the request succeeded, got a
                // bad status or threw.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Get Wifi AP Password
     *
     * @param callback HttpHelper.ResponseCallback
     */
    public void getWifiApPassword(ResponseCallback callback) {
        HttpHelper.post(queryUrl(), "?wifi_ap_password", callback);
    }

    /**
     * Save report
     *
     * @param callback HttpHelper.ResponseCallback
     */
    public void saveReport(ResponseCallback callback) {
        // Gated the same way as setWifiHold: nothing is sent and no callback fires unless the app
        // state is ready.
        if (AppState.getInstance().isReady()) {
            String params = String.format(Locale.US, "?%s", "save_report");
            HttpHelper.post(commandUrl(), params, callback);
        }
    }

    /**
     * Firmware Upload Complete
     *
     * @param callback HttpHelper.ResponseCallback
     */
    public void notifyFirmwareUploadComplete(ResponseCallback callback) {
        Logger.debugTagged(TAG, "call firmwareUploadComplete", true);
        HttpHelper.post(commandUrl(), "?ready_stop_fw_update", callback);
    }

    /**
     * Set OSD Overlay toggle
     *
     * @param dateTime
     * @param position
     * @param speedUnit
     * @param callback  HttpHelper.ResponseCallback
     */
    public void setOverlay(int dateTime, int position, int speedUnit, ResponseCallback callback) {
        // Only non-negative arguments are sent, so a negative value means "leave unchanged". For
        // example (1, -1, 2) posts "?ovl_date_time=1&ovl_speed_unit=2", and all negatives post
        // just "?".
        StringBuilder builder = new StringBuilder();
        builder.append("?");

        // Tracks whether a pair has already been written, so "&" goes only between pairs and never
        // right after "?".
        boolean empty = true;
        if (dateTime >= 0) {
            builder.append("ovl_date_time=");
            builder.append(dateTime);
            empty = false;
        }
        if (position >= 0) {
            if (!empty) {
                builder.append("&");
            }
            builder.append("ovl_position=");
            builder.append(position);
            empty = false;
        }
        if (speedUnit >= 0) {
            if (!empty) {
                builder.append("&");
            }
            builder.append("ovl_speed_unit=");
            // The flag is not cleared after the last field because nothing follows it.
            builder.append(speedUnit);
        }

        HttpHelper.post(setUrl(), builder.toString(), callback);
    }

    public void setInitialWifi(String ssid, String password, int language, int band, ResponseCallback callback) {
        // String values are URL-encoded while the integers are written as plain decimals; the
        // pairs go in the order password, language, band, SSID.
        String params = String.format(Locale.US, "?%s=%s&%s=%s&%s=%s&%s=%s",
                "stage1_new_wifi_password", encodeParam(password), "language",
                language, "wifi_ap_band", band, "wifi_ap_ssid", encodeParam(ssid));
        HttpHelper.post(setUrl(), params, callback);
    }

    public void setRecParams(int modeDriving, int modeParking, int camChannel,
                             int gSensorDriving, int gSensorParking, int radarLv, ResponseCallback callback) {
        // Same omit-if-negative scheme as setOverlay. For example (2, -1, 1, -1, -1, 3) posts
        // "?rec_driving_mode=2&rec_cam_channel=1&rec_radar_lv=3".
        StringBuilder builder = new StringBuilder();
        builder.append("?");

        boolean empty = true;
        if (modeDriving >= 0) {
            builder.append("rec_driving_mode=");
            builder.append(modeDriving);
            empty = false;
        }
        if (modeParking >= 0) {
            if (!empty) {
                builder.append("&");
            }
            builder.append("rec_parking_mode=");
            builder.append(modeParking);
            empty = false;
        }
        if (camChannel >= 0) {
            if (!empty) {
                builder.append("&");
            }
            builder.append("rec_cam_channel=");
            builder.append(camChannel);
            empty = false;
        }
        if (gSensorDriving >= 0) {
            if (!empty) {
                builder.append("&");
            }
            builder.append("rec_gsensor_lv_driving=");
            builder.append(gSensorDriving);
            empty = false;
        }
        if (gSensorParking >= 0) {
            if (!empty) {
                builder.append("&");
            }
            builder.append("rec_gsensor_lv_parking=");
            builder.append(gSensorParking);
            empty = false;
        }
        if (radarLv >= 0) {
            if (!empty) {
                builder.append("&");
            }
            builder.append("rec_radar_lv=");
            builder.append(radarLv);
        }
        HttpHelper.post(setUrl(), builder.toString(), callback);
    }

    /**
     * Save settings
     *
     * @param callback HttpHelper.ResponseCallback
     */
    public void saveSettings(ResponseCallback callback) {
        String params = String.format(Locale.US, "?%s", "save_setting_param");
        HttpHelper.post(commandUrl(), params, callback);
    }

    /**
     * @param callback HttpHelper.ResponseCallback
     */
    public void getFileList(String path, ResponseCallback callback) {
        // Only a %s conversion is used, so the default locale does not change the output; a null
        // path is sent as "filelist=null".
        String params = String.format("?filelist=%s", encodeParam(path));
        HttpHelper.post(queryUrl(), params, callback);
    }

    /**
     * Set dp-audio-rec and dp-data-rec
     *
     * @param audioRec 1 is on and 0 is off
     * @param callback HttpHelper.ResponseCallback
     */
    public void setDpRecording(int audioRec, int dataRec, ResponseCallback callback) {
        // The integers are formatted through %s, so they appear as plain decimals, for example
        // "?dp_audio_rec=1&dp_data_rec=0".
        String params = String.format(Locale.US, "?%s=%s&%s=%s", "dp_audio_rec", audioRec, "dp_data_rec", dataRec);
        HttpHelper.post(setUrl(), params, callback);
    }

    /**
     * Returns the same store that loadSettings and getAudioRecording update, so callers read
     * values cached by the last successful load.
     */
    public SettingPreferences getSettings() {
        return settings;
    }

    /**
     * With user true, the device's current settings are requested and stored under plain keys;
     * with false, the factory defaults are requested and stored under "default_"-prefixed keys.
     */
    public void loadSettings(final boolean user, final ActionCallback callback) {
        String url = queryUrl();
        String params = "?" + (user ? "settings" : "default_settings");
        Logger.debugIf("url : " + url, false);
        HttpHelper.post(url, params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.debugIf("response " + user + " : " + response, false);
                try {
                    // getInt and getString throw JSONException for any absent or mistyped key.
                    // Every field above the first putValue is read before anything is written, so
                    // one bad field there leaves preferences untouched and reports onFailure.
                    JSONObject data = new JSONObject(response);

                    // User
                    int existPinCode = data.getInt("exist_pincode");
                    int activeUser = data.getInt("activate_user");

                    // Status
                    String mode = data.getString("mode");

                    // Country
                    int country = data.getInt("country");
                    int language = data.getInt("language");

                    // Wi-Fi
                    String wifiApSsid = data.getString("wifi_ap_ssid");
                    String wifiApPassword = data.getString("wifi_ap_password");
                    int wifiApBand = data.getInt("wifi_ap_band");

                    StringBuilder builder = new StringBuilder();
                    // Builds a run of 'a' characters as long as the password, for example
                    // "secret12" gives "aaaaaaaa"; this string is logged and stored below, never
                    // the password itself.
                    for(int i = 0;i<wifiApPassword.length();i++)
                    {
                        builder.append("a");
                    }

                    // Recording
                    int drivingMode = data.getInt("rec_driving_mode");
                    int parkingMode = data.getInt("rec_parking_mode");
                    int camChannel = data.getInt("rec_cam_channel");

                    // GSensor
                    int gSensorLvDriving = data.getInt("rec_gsensor_lv_driving");
                    int gSensorLvParking = data.getInt("rec_gsensor_lv_parking");

                    // Radar
                    int radarLv = data.getInt("rec_radar_lv");

                    // DP
                    boolean audioRec = data.getInt("dp_audio_rec") == 1;
                    boolean dataRec = data.getInt("dp_data_rec") == 1;

                    // Device
                    int posSystem = data.getInt("position_system");
                    boolean securityLed = data.getInt("security_led") == 1;
                    int ledDimming = data.getInt("btn_led_dimming");
                    int volume = data.getInt("speaker_volume");

                    // Overlay
                    boolean ovlDateTime = data.getInt("ovl_date_time") == 1;
                    boolean ovlPosition = data.getInt("ovl_position") == 1;
                    int ovlSpeedUnit = data.getInt("ovl_speed_unit");

                    // Version
                    String verHw = data.getString("hw_version");
                    String verFw = data.getString("fw_version");
                    String verMicom = data.getString("micom_version");
                    String verFrontRadar = data.getString("radar_front_version");
                    String verRearRadar = data.getString("radar_rear_version");
                    String verBootloader = data.getString("bootloader_version");

                    Logger.debugIf("[COUNTRY] country : " + country + ", language : " + language, false);
                    Logger.debugIf("[WI-FI] ssid : " + wifiApSsid + ", votmdnjem : " + builder.toString() + ", band : " + wifiApBand, false);
                    Logger.debugIf("[REC] drivingMode : " + drivingMode + ", parkingMode : " + parkingMode + ", channel : "
                            + camChannel + ", gSensorLvDriving : " + gSensorLvDriving + ", gSensorLvParking : " + gSensorLvParking
                            + ", radarLv : " + radarLv, false);
                    Logger.debugIf("[DP] dpAudioRec : " + audioRec + ", dpDataRec : " + dataRec, false);
                    Logger.debugIf("[SS] posSystem : " + posSystem + ", securityLed : " + securityLed + ", ledDimming : "
                            + ledDimming + ", volume : " + volume, false);
                    Logger.debugIf("[OVL] dateTime : " + ovlDateTime + ", position : " + ovlPosition + ", speedUnit : " + ovlSpeedUnit, false);
                    Logger.debugIf("[VER] verHw : " + verHw + ", verFw : " + verFw + ", verMicom : " + verMicom + ", verFrontRadar : "
                            + verFrontRadar + ", verRearRadar : " + verRearRadar + ", verBootloader : " + verBootloader, false);

                    // These three keys are written without a "default_" prefix, so a defaults load
                    // overwrites the same values as a user load.
                    settings.putValue("exist_pincode", existPinCode == 1);
                    settings.putValue("activate_user", activeUser == 1);
                    settings.putValue("mode", mode);
                    settings.putValue(user ? "country" : "default_country", country);
                    settings.putValue(user ? "language" : "default_language", language);
                    settings.putValue(user ? "wifi_ap_ssid" : "default_wifi_ap_ssid", wifiApSsid);
                    // The user key is "wifi_ap_password_length" and the defaults key is
                    // "default_wifi_ap_password", but both receive the run of 'a' characters.
                    settings.putValue(user ? "wifi_ap_password_length" : "default_wifi_ap_password", builder.toString());
                    settings.putValue(user ? "wifi_ap_band" : "default_wifi_ap_band", wifiApBand);
                    settings.putValue(user ? "rec_driving_mode" : "default_rec_driving_mode", drivingMode);
                    settings.putValue(user ? "rec_parking_mode" : "default_rec_parking_mode", parkingMode);
                    settings.putValue(user ? "rec_cam_channel" : "default_rec_cam_channel", camChannel);
                    settings.putValue(user ? "rec_gsensor_lv_driving" : "default_rec_gsensor_lv_driving", gSensorLvDriving);
                    settings.putValue(user ? "rec_gsensor_lv_parking" : "default_rec_gsensor_lv_parking", gSensorLvParking);
                    settings.putValue(user ? "rec_radar_lv" : "default_rec_radar_lv", radarLv);
                    // Flags were read as "== 1", so any value other than 1, including 2 or -1, is
                    // stored as false.
                    settings.putValue(user ? "dp_audio_rec" : "default_dp_audio_rec", audioRec);
                    settings.putValue(user ? "dp_data_rec" : "default_dp_data_rec", dataRec);
                    settings.putValue(user ? "position_system" : "default_position_system", posSystem);
                    settings.putValue(user ? "security_led" : "default_security_led", securityLed);
                    settings.putValue(user ? "btn_led_dimming" : "default_btn_led_dimming", ledDimming);
                    settings.putValue(user ? "speaker_volume" : "default_speaker_volume", volume);
                    settings.putValue(user ? "ovl_date_time" : "default_ovl_date_time", ovlDateTime);
                    settings.putValue(user ? "ovl_position" : "default_ovl_position", ovlPosition);
                    settings.putValue(user ? "ovl_speed_unit" : "default_ovl_speed_unit", ovlSpeedUnit);
                    settings.putValue(user ? "hw_version" : "default_hw_version", verHw);
                    settings.putValue(user ? "fw_version" : "default_fw_version", verFw);
                    settings.putValue(user ? "micom_version" : "default_micom_version", verMicom);
                    settings.putValue(user ? "radar_front_version" : "default_radar_front_version", verFrontRadar);
                    settings.putValue(user ? "radar_rear_version" : "default_radar_rear_version", verRearRadar);
                    settings.putValue(user ? "bootloader_version" : "default_bootloader_version", verBootloader);

                    // Event counts
                    int gSensorEvent = data.getInt("gsensor_evt_count");
                    settings.putValue("gsensor_evt_count", gSensorEvent);
                    int radarEvent = data.getInt("radar_evt_count");
                    settings.putValue("radar_evt_count", radarEvent);

                    // A "diagnostics" mode reports onFailure even though every setting has already
                    // been stored.
                    if ("diagnostics".equals(mode)) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are logged and reported as onFailure; the raw reply is not
                    // kept.
                    Logger.errorIf("JSONException e : " + e.toString(), true);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Transport errors from HttpHelper become onFailure with the message only logged.
                Logger.errorIf("onError : " + errorMessage, true);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    public void getAudioRecording(final ActionCallback callback) {
        String url = queryUrl();
        Logger.debugIf("url : " + url, false);
        HttpHelper.post(url, "?dp_audio_rec", new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // An empty reply returns without calling either ActionCallback method, so the
                // caller gets no completion signal.
                if (TextUtils.isEmpty(response)) {
                    return;
                }
                // The preference is written only when a callback was given. A trimmed reply of
                // exactly "1" stores true and anything else stores false.
                if (callback != null) {
                    try {
                        boolean audioRec = "1".equals(response.trim());
                        settings.putValue("dp_audio_rec", audioRec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // onSuccess follows even when the write above threw, since that exception is
                    // only printed.
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Logger.errorIf("onError : " + errorMessage, true);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }
    /**
     * Sets language
     *
     * @param language language to select
     * @param callback HttpHelper.ResponseCallback
     */
    public void setLanguage(String language, ResponseCallback callback) {
        // Sent as a GET to port 8082, with the same encoded value placed in both the lang and
        // datetime parameters and a fixed userAgent of "android".
        String encodedLanguage = encodeParam(language);
        String params = String.format(Locale.US, "?lang=%s&datetime=%s&userAgent=android", encodedLanguage, encodedLanguage);
        HttpHelper.get("http://dashcam.example:8082/req-set.cgi" + params, callback);
    }

    public void setWifiAp(String ssid, String password, int band, ResponseCallback callback) {
        // SSID and password are URL-encoded, so an SSID of "My Cam" goes out as "My+Cam"; the band
        // is a plain integer.
        String params = String.format(Locale.US, "?%s=%s&%s=%s&%s=%s", "wifi_ap_ssid", encodeParam(ssid),
                "wifi_ap_password", encodeParam(password), "wifi_ap_band", band);
        HttpHelper.post(setUrl(), params, callback);
    }

    public void setDeviceSettings(int positionSystem, int securityLed, int buttonBrightness, int speakerVolume,
                           ResponseCallback callback) {
        // A negative position system is sent as 0, for example -1 becomes 0; the other three
        // values are sent as given, negatives included.
        String params = String.format(Locale.US, "?%s=%s&%s=%s&%s=%s&%s=%s",
                "position_system", positionSystem < 0 ? 0 : positionSystem,
                "security_led", securityLed,
                "btn_led_dimming", buttonBrightness,
                "speaker_volume", speakerVolume);
        HttpHelper.post(setUrl(), params, callback);
    }

    public void setWifiApBand(int value, ResponseCallback callback) {
        // Posts a single pair such as "?wifi_ap_band=1" to the set endpoint.
        String params = String.format(Locale.US, "?%s=%s", "wifi_ap_band", value);
        HttpHelper.post(setUrl(), params, callback);
    }

    /**
     * Completion signal for loadSettings and getAudioRecording. loadSettings calls exactly one
     * method per reply or error, while getAudioRecording may call neither when the reply is empty.
     */
    public interface ActionCallback {
        void onSuccess();

        void onFailure();
    }
}
