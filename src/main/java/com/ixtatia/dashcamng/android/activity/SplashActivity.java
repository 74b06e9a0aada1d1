/*
 * Runs the startup sequence and then hands off to the information, tutorial or main screen.
 * onCreate asks for storage permissions if needed, then startAppFlow transfers downloads and, when
 * setup is not complete, probes the internet after 800 ms. If the probe fails, it requests a
 * cellular network, with a 3 s fallback, before fetching the legal configuration. Separately,
 * onStart begins the base-class time check, and onTimeChecked starts a Wi-Fi check that loads the
 * camera settings and chooses the next activity. The network steps share connectivityManager,
 * networkCallback, networkRequested and networkAvailable, and onDestroy releases them.
 */
package com.ixtatia.dashcamng.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.base.BaseActivity;
import com.ixtatia.dashcamng.android.legal.LegalInfoHelper;
import com.ixtatia.dashcamng.android.network.NetworkHelper;
import com.ixtatia.dashcamng.android.preferences.PreferenceStore;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.util.DashCamClient;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.MediaFileManager;
import com.ixtatia.dashcamng.android.util.SetupChecker;
import com.ixtatia.dashcamng.android.view.LoadingSpinner;
import app.legal.model.LegalInfoPackage;
import app.legal.model.LegalInfoPackageList;
import app.storage.LegalInfoStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SplashActivity extends BaseActivity {

    private final String logTag = getClass().getSimpleName();
    /**
     * Both flags stay false until loadPreferences reads them from INFO_PREFERENCES;
     * TutorialActivity writes DISABLE_TUTORIAL to that same store.
     */
    private boolean disableTutorial = false, checkGreeting = false;
    private boolean touRequired = true;
    private String touContent;
    private WifiManager wifiManager;
    /**
     * Set only after a cellular request is registered, so releaseNetworkCallback unregisters at
     * most once per request.
     */
    private boolean networkRequested = false;
    /**
     * Volatile because onAvailable sets it on the ConnectivityManager callback thread, while the
     * timeout worker thread reads it.
     */
    private volatile boolean networkAvailable = false;
    private LoadingSpinner loadingSpinner;

    private void requestStoragePermissions() {
        // Permissions are asked for only below Android Q, and only when read access is denied;
        // otherwise the flow starts at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Both permissions go out together under code 235, and onRequestPermissionsResult
                // resumes the flow.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        235);
                // Returning here leaves startAppFlow to the permission result, so the flow never
                // starts twice.
                return;
            }
        }

        startAppFlow();
    }

    private void loadPreferences() {
        PreferenceStore preferences = new PreferenceStore(this, "INFO_PREFERENCES");
        disableTutorial = preferences.getBooleanWithDefault("DISABLE_TUTORIAL", false);
        checkGreeting = preferences.getBooleanWithDefault("CHECK_GREETING", false);
    }

    private void checkWifiStatus() {

        // Drops any cellular request and process binding left by waitForNetwork before the Wi-Fi
        // path takes over.
        releaseNetworkCallback();
        Logger.debugTagged(logTag, "checkWifiStatus :", true);

        if (null == wifiManager) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        boolean isWifiOn;
        // A null manager from the service lookup counts as Wi-Fi off.
        isWifiOn = null != wifiManager && wifiManager.isWifiEnabled();
        Logger.debugTagged(logTag, "isWifiOn : " + isWifiOn, true);

        boolean wifiReady = false;
        if (isWifiOn) {
            int linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
            Logger.debugTagged(logTag, "linkSpeed : " + linkSpeed, true);
            // A link speed of 0 or below, such as -1 when it is unknown, is taken as no
            // association, so settings load goes ahead at once.
            if (linkSpeed > 0) {
                wifiReady = true;

                // In this branch navigation waits for onWifiConnected, which is handed to
                // NetworkHelper as the callback for the Wi-Fi request.
                NetworkHelper.create(this)
                        .requestNetwork(NetworkCapabilities.TRANSPORT_WIFI, this::onWifiConnected);
            }
        }

        if (!wifiReady) {
            checkUserAndNavigate();
        }
    }

    private void goToNextActivity() {
        Logger.debugTagged(logTag, "goActivity : ", true);

        Intent intent;
        // touRequired starts true and is replaced by onTimeChecked, so until the time check
        // reports, navigation goes to InformationActivity.
        if (touRequired) {
            final LegalInfoStore legalInfoStore = new LegalInfoStore(this);
            try {
                // Reads back the package list that fetchConfiguration stores under the same key.
                final LegalInfoPackageList legalInfoPackageList = legalInfoStore.loadPackageList("2178_1");
                Logger.debugTagged("DashCamNg", legalInfoPackageList.getLegalStatus().toString(), true);
                final String currentLanguage = LegalInfoHelper.detectLanguage(this);
                // If several packages match the language, the last one wins. If none match, or
                // loading throws, touContent keeps its earlier value, which may be null, and is
                // still passed on.
                for (final LegalInfoPackage legalInfoPackage : legalInfoPackageList.getLegalInfoPackageList()) {

                    if (currentLanguage.equalsIgnoreCase(legalInfoPackage.getLegalInfoLanguage())){
                        touContent = legalInfoPackage.getTermsOfUse().getHtmlContent();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            intent = new Intent(this, InformationActivity.class);
            // InformationActivity receives the terms HTML under the "tou" extra.
            intent.putExtra("tou", touContent);
        } else if (!disableTutorial) {
            Logger.debugIf("!isDisableTutorial", true);
            intent = new Intent(this, TutorialActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        startActivity(intent);
        // Finishing removes the splash screen from the back stack.
        finish();
    }

    /**
     * Runs the probe on its own thread but joins it, so the caller blocks until the probe ends;
     * this is bounded by the 1000 ms connect and read timeouts. An interrupt while joining yields
     * false.
     */
    private static boolean isOnline() {
        ReachabilityChecker checker = new ReachabilityChecker("https://clients3.google.com/generate_204");
        checker.start();

        try {
            checker.join();
            Logger.debugTagged("DashCamNg", "isOnline : " + checker.isReachable(), true);
            return checker.isReachable();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void onWifiConnected() {
        Logger.debugTagged(logTag, "onConnected : ", true);
        checkUserAndNavigate();
    }

    @Override
    protected void onTimeChecked(boolean updateRequired) {
        super.onTimeChecked(updateRequired);

        touRequired = updateRequired;

        checkWifiStatus();
    }

    @Override
    protected void onUpdateStarted() {
        super.onUpdateStarted();
    }

    @Override
    protected void onUpdateFailed() {
        super.onUpdateFailed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 100 is the InitialSetupActivity request from checkUserAndNavigate; result 1090
            // closes the splash screen without moving on.
            case 100:
                if (resultCode == 1090) {
                    finish();
                } else {
                    goToNextActivity();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void startAppFlow() {
        Logger.debug("target SDK Version : " + getApplicationContext().getApplicationInfo().targetSdkVersion);

        // checkLicenseAndProceed is passed as the continuation and runs once the transfer reports
        // back.
        new MediaFileManager().transferDownloads(this, this::checkLicenseAndProceed);
    }

    /**
     * The flag keeps the callback from being unregistered twice, which ConnectivityManager
     * rejects. The manager may still be null if no request was ever made. The process binding
     * that onAvailable made is cleared with the request.
     */
    private void releaseNetworkCallback() {
        if (null != connectivityManager) {
            if (networkRequested) {
                networkRequested = false;
                connectivityManager.unregisterNetworkCallback(networkCallback);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                } else {
                    connectivityManager.bindProcessToNetwork(null);
                }
            }
        }
    }

    private void checkLicenseAndProceed() {
        // A completed setup ends the splash screen without any network or navigation step.
        if (SetupChecker.isComplete()) {
            finish();
        } else {
            loadPreferences();
            // Posting to the spinner view delays waitForNetwork by 800 ms and runs it on the UI
            // thread, so the blocking probe in isOnline runs there too.
            loadingSpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForNetwork();
                }
            }, 800);

        }
    }

    private void waitForNetwork() {
        // check connectivity
        if (isOnline()) {
            fetchConfiguration();
        } else {
            // request a cellular network with internet access
            if (null == connectivityManager) {
                // Fetched lazily. It stays null until this branch runs, which is why
                // releaseNetworkCallback checks it first.
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            // Asks for a cellular transport with internet capability, so the configuration can
            // download even when the current network failed the probe.
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            connectivityManager.requestNetwork(networkRequest, networkCallback);
            networkRequested = true;
            // If no network turns up within 3000 ms, timeoutTask runs the fetch anyway.
            timeoutHandler.postDelayed(timeoutTask, 3000);
        }
    }

    private void checkUserAndNavigate() {
        // On success, an "open" mode combined with checkGreeting sends the user to
        // InitialSetupActivity under request 100, whose result onActivityResult handles. Any other
        // outcome navigates at once.
        DashCamClient.getInstance(this).loadSettings(true, new DashCamClient.ActionCallback() {
            @Override
            public void onSuccess() {
                Logger.debugTagged(logTag, "onSuccess!", true);
                if ("open".equals(new SettingPreferences(SplashActivity.this).getString("mode"))
                        && checkGreeting) {
                    Intent intent = new Intent(SplashActivity.this, InitialSetupActivity.class);
                    startActivityForResult(intent, 100);
                } else {
                    goToNextActivity();
                }
            }

            @Override
            public void onFailure() {
                Logger.debugTagged(logTag, "onError!", true);
                // A failed load marks the app state as not ready but still navigates.
                AppState.getInstance().setReady(false);
                goToNextActivity();
            }
        });
    }

    /**
     * Registered only by waitForNetwork and unregistered by releaseNetworkCallback.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            networkAvailable = true;

            // Cancels the 3 s fallback so the fetch is not normally started a second time.
            timeoutHandler.removeCallbacks(timeoutTask);

            Logger.debugIf("onAvailable", true);

            // Binds all process sockets to the cellular network, using setProcessDefaultNetwork
            // before API 23 and bindProcessToNetwork from API 23 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ConnectivityManager.setProcessDefaultNetwork(network);
            } else {
                connectivityManager.bindProcessToNetwork(network);
            }
            fetchConfiguration();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        loadingSpinner = findViewById(R.id.loading_spinner);
        loadingSpinner.setVisibility(View.VISIBLE);
        Animation fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        findViewById(R.id.daimler_logo).setAnimation(fadeInAnim);

        // Permission handling is the entry point; every later step chains from it.
        requestStoragePermissions();
    }

    private void fetchConfiguration() {
        // Stores the legal packages for each available language under "2178_1", the key that
        // goToNextActivity loads. This is the fully qualified helper, not the imported
        // LegalInfoHelper.
        app.legalinfo.LegalInfoHelper.storeLegalInfoPackages(this, "2178_1", LegalInfoHelper.buildInfoPaths(LegalInfoHelper.listLanguages(this)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The time check that onStart begins is stopped only here, so it keeps running while the
        // activity is stopped but not destroyed.
        stopTimeCheck();
        releaseNetworkCallback();
        Logger.debugIf("onDestroy", true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debugIf("onPause", true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 235: {
                // Code 235 needs both results granted; for example, a result array of length 1
                // falls through to the toast.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startAppFlow();
                    return;
                }
                break;
            }

            case 236: {
                // Code 236 needs only its first result granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startAppFlow();
                    return;
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }

        // Any denial shows this message and closes the splash screen.
        Toast.makeText(this, "Please allow the requested permission in order to use this app.", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.debugIf("onResume", true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, and this class reacts to the outcome in onTimeChecked.
        startTimeCheck();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A one-shot thread that sends a single GET to its URL and records whether the reply was
     * reachable.
     */
    private static class ReachabilityChecker extends Thread {
        private String url;
        /**
         * Written on the checker thread and read after join, which orders the write before the
         * read.
         */
        private boolean reachable;

        public ReachabilityChecker(String url) {
            this.url = url;
        }

        public boolean isReachable() {
            return reachable;
        }

        @Override
        public void run() {
            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) (new URL(url).openConnection());
                urlConnection.setRequestProperty("User-Agent", "Android");
                urlConnection.setConnectTimeout(1000);
                urlConnection.setReadTimeout(1000);
                urlConnection.connect();
                int code = urlConnection.getResponseCode();
                // Only HTTP 204 counts. A 200 reply, such as a login page from an intercepting
                // network, counts as offline.
                if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                    reachable = true;
                } else {
                    reachable = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                reachable = false;
            }

            // The connection is also closed after an exception, as long as it was opened.
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, here the
     * main thread.
     */
    private Handler timeoutHandler = new Handler();

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            // Moves the fallback work off the handler's thread onto a new thread, so
            // fetchConfiguration runs there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Fetches only if onAvailable has not already set the flag.
                    if (!networkAvailable) {
                        fetchConfiguration();
                    }
                    timeoutHandler.removeCallbacks(this);
                }
            }).start();
        }
    };

    /**
     * Shared by waitForNetwork, networkCallback and releaseNetworkCallback.
     */
    ConnectivityManager connectivityManager;
}
