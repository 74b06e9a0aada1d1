/*
 * Tests InitialSetupActivity, the screen that gives a camera in setup mode a new Wi-Fi password,
 * language and band. CameraRule's camera answers the app's HTTP requests and records each command
 * path, and the tests compare these paths in order: a get of the current password, a single set
 * with every value, then apply_wifi_param. start() copies how MainActivity opens the screen and
 * first stores the camera SSID in DashCamClient's settings. The helpers type into the password
 * field and click menu entries the way a user would. Main looper idling moves the clock forward so
 * throttled clicks and delayed posts can run.
 */
package com.ixtatia.dashcamng.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.util.DashCamClient;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitialSetupActivityTest {
    @Rule
    public CameraRule rule = new CameraRule();

    /**
     * Started with the Intent MainActivity.checkStatus builds, after MainActivity's loadSettings
     * has stored the camera's SSID; waits until the password field shows the camera's current
     * password.
     */
    private InitialSetupActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        // The SSID has to be stored before the activity starts, because the set request sends it
        // back as wifi_ap_ssid (DashCam_0001 in the expected URLs).
        DashCamClient.getInstance(context).getSettings().putValue("wifi_ap_ssid", rule.camera.settings().get("wifi_ap_ssid"));
        InitialSetupActivity activity = Robolectric.buildActivity(InitialSetupActivity.class,
                new Intent(context, InitialSetupActivity.class)).setup().get();
        EditText field = activity.findViewById(R.id.et_ssid);
        // The field is filled from the camera's answer to the password get. Waiting for it here
        // means that answer has already arrived before a test types its own text.
        Idle.until(() -> field.getText().toString().equals(rule.camera.settings().get("wifi_ap_password")), 5000);
        return activity;
    }

    private static View apply(Activity activity) {
        // The Apply button is an included layout, and the view that is enabled and clicked is its
        // inner btn_common.
        return activity.findViewById(R.id.btn_apply_initial_setup).findViewById(R.id.btn_common);
    }

    /**
     * Picks an entry of a dropdown menu as the user does: open the list, tap the item.
     */
    private static void choose(Activity activity, int menu, int list, int index) {
        activity.findViewById(menu).findViewById(R.id.btn_current_item_value).performClick();
        // Idling lets the opened dropdown lay out its RecyclerView. The scroll and second idle
        // make a view holder exist at index, because findViewHolderForAdapterPosition gives null
        // for rows that are not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(list);
        recycler.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        recycler.findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    @Test
    public void setupSendsNewPasswordLanguageAndBandThenFinishesOk() {
        // With 5 GHz supported the band menu offers a second entry; the failed-set test leaves it
        // unsupported and gets band 0.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE)).setIs5GHzBandSupported(true);
        rule.camera.settings().put("wifi_ap_password", "Current#Pw1");
        InitialSetupActivity activity = start();
        EditText field = activity.findViewById(R.id.et_ssid);

        // "Abcdefgh1+" is 10 characters and has upper, lower, digit and special, so Apply enables;
        // the plus sign goes out URL-encoded as %2B.
        field.setText("Abcdefgh1+");
        // Language entry 7 and frequency entry 1 show up in the request as language=7 and
        // wifi_ap_band=1, so the menu position is what gets sent.
        choose(activity, R.id.menu_language, R.id.recycler_view_language, 7);
        choose(activity, R.id.menu_frequency, R.id.recycler_view_frequency, 1);
        // Moving the looper clock on a second lets the throttled Apply click through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        apply(activity).performClick();

        // Four commands are expected: the initial get, one set with all values, then
        // apply_wifi_param twice.
        Idle.until(() -> rule.camera.commands().size() == 4, 5000);
        assertEquals(List.of("/req-get.cgi?wifi_ap_password",
                "/req-set.cgi?stage1_new_wifi_password=Abcdefgh1%2B&language=7&wifi_ap_band=1&wifi_ap_ssid=DashCam_0001",
                "/req-cmd.cgi?apply_wifi_param", "/req-cmd.cgi?apply_wifi_param"), rule.camera.commands());
        Idle.until(() -> {
            // Each poll moves the clock on a second so the delayed steps before finishing can run;
            // a plain wait on isFinishing would never see them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return activity.isFinishing();
        }, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * One back press only warns: the screen stays and still follows the keyboard (Edit asks for
     * it, none comes up here, so the next layout pass turns the button back to Edit). A second
     * press within 2 s finishes with 1090.
     */
    @Test
    public void doubleBackPressFinishesWith1090() {
        InitialSetupActivity activity = start();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The second back press comes about 1 s after the first, inside the 2 s window, so it
        // finishes the screen instead of warning again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_right).performClick();
        TextView edit = activity.findViewById(R.id.btn_right_text);
        assertEquals(activity.getString(R.string.btn_cancel), edit.getText().toString());
        // Dispatching a layout pass with no keyboard shown turns the button back from Cancel to
        // Edit.
        activity.findViewById(R.id.root_view).getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(activity.getString(R.string.btn_edit_password), edit.getText().toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1090, shadowOf(activity).getResultCode());
    }

    /**
     * A camera password longer than the field's 20 characters is shown cut, cursor at its end.
     */
    @Test
    public void longCameraPasswordIsShownCut() {
        // The password is 23 characters, so the 20-character field keeps "Dashcam1234567890123".
        rule.camera.settings().put("wifi_ap_password", "Dashcam1234567890123456");
        // Built without start(), because only the displayed text matters here.
        InitialSetupActivity activity = Robolectric.buildActivity(InitialSetupActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.et_ssid);
        Idle.until(() -> field.length() > 0, 5000);
        assertEquals("Dashcam1234567890123", field.getText().toString());
        assertEquals(20, field.getSelectionEnd());
    }

    /**
     * Apply needs 10 characters (the pattern alone allows 8) with upper, lower, digit and special;
     * the input drops characters outside the allowed set and stops at 20.
     */
    @Test
    public void passwordRulesGateApply() {
        InitialSetupActivity activity = start();
        EditText field = activity.findViewById(R.id.et_ssid);
        assertFalse("camera's password without special character", apply(activity).isEnabled());
        // Each weak password fails exactly one rule: 9 characters only, no upper, no lower, no
        // digit, no special.
        for (String weak : new String[] {"Abcdefg1!", "abcdefgh1!", "ABCDEFGH1!", "Abcdefghi!", "Abcdefghi1"}) {
            field.setText(weak);
            assertFalse(weak, apply(activity).isEnabled());
        }
        // An underscore counts as a special character, so 10 characters with all four classes
        // enable Apply.
        field.setText("Abcdefgh_1");
        assertTrue(apply(activity).isEnabled());

        // The space, quote and less-than sign are dropped, taking 13 typed characters down to the
        // 10 kept.
        field.setText("Ab cd\"ef<gh1!");
        assertEquals("Abcdefgh1!", field.getText().toString());
        // The 22 typed characters are cut to the first 20.
        field.setText("Abcdefghij1!Abcdefghij");
        assertEquals("Abcdefghij1!Abcdefgh", field.getText().toString());
    }

    /**
     * A refused set (the camera lacks the language key) sends no apply, hides the progress and
     * enables Apply again. Unset prefs give language 4; without 5 GHz the band is 0.
     */
    @Test
    public void failedSetKeepsScreenOpenAndApplyEnabled() {
        InitialSetupActivity activity = start();
        EditText field = activity.findViewById(R.id.et_ssid);
        // Without the language key the camera refuses the set, which drives the failure path.
        rule.camera.settings().remove("language");
        field.setText("Abcdefgh1!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        apply(activity).performClick();

        // Apply is disabled as soon as it is clicked and stays so while the request runs.
        assertFalse(apply(activity).isEnabled());
        Idle.until(() -> apply(activity).isEnabled(), 5000);
        // Eight more seconds on the clock lets any delayed step run; the command list must still
        // hold only the get and the set, so no apply went out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(List.of("/req-get.cgi?wifi_ap_password",
                "/req-set.cgi?stage1_new_wifi_password=Abcdefgh1%21&language=4&wifi_ap_band=0&wifi_ap_ssid=DashCam_0001"),
                rule.camera.commands());
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    /**
     * The camera goes away after taking the password: the apply step fails and Apply is enabled
     * again for a retry.
     */
    @Test
    public void failedApplyStepEnablesApplyAgain() throws Exception {
        InitialSetupActivity activity = start();
        ((EditText) activity.findViewById(R.id.et_ssid)).setText("Abcdefgh1!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        apply(activity).performClick();
        // the set's answer waits on the main looper until it idles
        while (rule.camera.commands().size() < 2 || shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(20);
        }
        rule.camera.stop();

        Idle.until(() -> apply(activity).isEnabled(), 5000);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
