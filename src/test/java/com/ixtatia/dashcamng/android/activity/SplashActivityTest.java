/*
 * Robolectric tests that drive SplashActivity through its start. launch idles the main looper in
 * 500 ms steps until the activity has queued a started service. runSplash hands that queued intent
 * to an LDSSOService and handles it on the test thread. nextScreen then idles until the splash has
 * started its next activity and is finishing. The tests check where routing goes, that the terms
 * text from a local legal server reaches that screen, that only the first update-check result
 * counts, and that a cellular binding made while offline is released when routing starts.
 */
package com.ixtatia.dashcamng.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.legal.model.LegalInfoType;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.preferences.PreferenceStore;
import com.ixtatia.ldsso.service.LDSSOService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import stubs.LegalInfoStub;

/**
 * The launcher's start: legal update, camera settings, then the terms, the tutorial or the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Gives each test a folder for its files and a camera whose received commands the tests can
     * inspect.
     */
    @Rule
    public CameraRule rule = new CameraRule();

    /**
     * Set only by tests that serve legal texts and null otherwise, so the teardown has to check
     * before stopping it.
     */
    private LegalInfoStub legal;

    @After
    public void stopLegal() {
        // Without this guard, tests that never start a stub would fail in teardown with a
        // NullPointerException.
        if (legal != null) {
            legal.stop();
        }
    }

    /**
     * Launches SplashActivity and idles it until it starts the legal service: first 800 ms, then
     * the 3 s wait for a cellular network, both on the looper clock.
     */
    private static SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each pass moves the looper clock 500 ms, so the 800 ms plus 3000 ms of waits, 3800 ms in
        // all, are covered after eight passes.
        Idle.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Peeking leaves the service intent queued, so runSplash can still take it with
            // getNextStartedService.
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
        }, 15000);
        return splash;
    }

    /**
     * Idles until the splash opens its next screen; the 300 ms quiet window runs on the real clock.
     */
    private static Intent nextScreen(SplashActivity splash) {
        Idle.until(() -> {
            // Steps of 200 ms; peeking leaves the intent queued for getNextStartedActivity below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(splash).peekNextStartedActivity() != null;
        }, 15000);
        // Routing also finishes the splash, so starting a screen without finishing fails here.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * The whole start, with the legal service run as the system runs a started service.
     */
    static Intent runSplash() {
        SplashActivity splash = launch();
        // Takes the intent launch left queued, so it has to run after launch and only once;
        // handleIntent runs the service's work synchronously.
        Robolectric.buildIntentService(LDSSOService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().handleIntent();
        return nextScreen(splash);
    }

    @Test
    public void opensTheTermsFetchedFromTheLegalServer() throws Exception {
        // One file per LegalInfoType under en/, each holding "<p>Server NAME</p>", so the
        // assertions can tell which type's text reached the next screen.
        File root = rule.folder.newFolder("legal");
        for (LegalInfoType type : LegalInfoType.values()) {
            File file = new File(root, "en/" + type.name());
            // Creates en/ on the first pass; on later passes the folder already exists.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "<p>Server " + type.name() + "</p>");
        }
        // Kept in the field so stopLegal stops the server even when an assertion below fails.
        legal = new LegalInfoStub(root);
        legal.start();

        Intent next = runSplash();

        assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());
        // The TERMS_OF_USE file's content, as written above, has to arrive in the "tou" extra.
        assertEquals("<p>Server TERMS_OF_USE</p>", next.getStringExtra("tou"));
        assertTrue(rule.camera.commands().contains("/req-get.cgi?settings"));
    }

    /**
     * Broadcasts an update-check result through LocalBroadcastManager and then idles the main
     * looper, so receivers have run by the time this returns.
     */
    private static void sendUpdateCheckCompleted(boolean acceptanceRequired) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.ixtatia.ldsso.service.LDSSOService.notification_update_check_completed")
                        .putExtra("com.ixtatia.ldsso.LDSSONotificationReceiver.extra_acceptance_required", acceptanceRequired));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the first result counts, and routing waits until results have stopped for 300 ms.
     */
    @Test
    public void routesOnTheFirstLegalResultOnceResultsStopFor300Ms() throws Exception {
        // With the tutorial disabled and no acceptance needed, the first result leads to
        // MainActivity. If the later result that requires acceptance counted, the terms screen
        // would open instead.
        new PreferenceStore(RuntimeEnvironment.getApplication(), "INFO_PREFERENCES").putValue("DISABLE_TUTORIAL", true);
        SplashActivity splash = launch();

        sendUpdateCheckCompleted(false);
        // Sleeps 150 ms of real time, under 300, so the second result falls inside the quiet
        // window. The timestamp is taken just before the second result is sent, so the gap is
        // measured from the last result.
        Thread.sleep(150);
        long lastResult = System.currentTimeMillis();
        sendUpdateCheckCompleted(true);
        Intent next = nextScreen(splash);

        // Uses the real clock, because that is the clock the quiet window runs on.
        assertTrue(System.currentTimeMillis() - lastResult >= 300);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Offline at start, the process is bound to the cellular network that arrives; the binding
     * ends with the request when routing starts, so the camera's Wi-Fi is reachable again.
     */
    @Test
    public void cellularBindingEndsWithItsRequest() {
        SplashActivity splash = launch();
        ConnectivityManager connectivity = (ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Iterates over a copy, so callbacks that change the registration during onAvailable do
        // not disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            // Every registered callback is told a network is available, as when the cellular
            // request is met.
            callback.onAvailable(ShadowNetwork.newInstance(2));
        }
        assertNotNull(connectivity.getBoundNetworkForProcess());

        sendUpdateCheckCompleted(false);
        nextScreen(splash);
        // After routing, the process is no longer bound, so traffic can reach the camera's Wi-Fi
        // again.
        assertNull(connectivity.getBoundNetworkForProcess());
    }
}
