/*
 * Base class for screen tests that drive MainActivity through clicks while the camera rule records
 * what the camera receives. open creates the activity lazily, then taps each id in turn and waits
 * for the navigator's back stack to grow before the next one. Every tap first idles the main
 * looper for 1.1 s so click throttles have expired, and asserts that the view is enabled. await
 * polls for up to 20 s. mark and sentSince bracket a step so a test can compare exactly the
 * commands that step caused.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.activity.MainActivity;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.session.AppState;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests of the settings, software and support screens: runs the stand-in camera and
 * drives MainActivity the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraScreens {
    @Rule
    public CameraRule rule = new CameraRule();
    /**
     * The field is null until open builds the activity, unless a subclass assigns it first, in
     * which case open reuses that activity.
     */
    protected MainActivity app;

    /**
     * Starts the app if needed, taps the given tab and rows in turn and returns the screen shown.
     * A tab tap first loads the camera's settings, which marks it ready when it answers.
     */
    protected <T extends Fragment> T open(Class<T> type, int... taps) {
        if (app == null) {
            app = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        for (int id : taps) {
            // The depth is taken before each tap, and the wait requires a deeper stack after it,
            // so the next id is looked up only once the new screen has been pushed. A tap that
            // pushes nothing makes the await fail after 20 s.
            int depth = app.getNavigator().getBackStackCount();
            tap(app.findViewById(id));
            await(() -> app.getNavigator().getBackStackCount() > depth);
        }
        Fragment shown = current();
        // The shown fragment's string is the failure message, so a wrong screen names itself.
        assertTrue(String.valueOf(shown), type.isInstance(shown));
        return type.cast(shown);
    }

    /** Taps once the click throttles (at most 1 s) have run out. */
    protected static void tap(View view) {
        // 1100 ms is just over the 1 s throttle, so an earlier click never swallows this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("enabled: " + view, view.isEnabled());
        view.performClick();
    }

    protected static void await(BooleanSupplier condition) {
        Idle.until(condition, 20000);
    }

    /**
     * Rows reuse the same child ids, such as rg_btn_on, so the row is found first and the child
     * inside it.
     */
    protected static View find(Fragment screen, int rowId, int id) {
        return screen.requireView().findViewById(rowId).findViewById(id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The button of a ButtonRow. */
    protected static View button(Fragment screen, int rowId) {
        return find(screen, rowId, R.id.btn_common);
    }

    /** Opens a DropdownRow's list and picks the option at index. */
    protected static void pick(Fragment screen, int rowId, int listId, int index) {
        tap(find(screen, rowId, R.id.btn_current_item_value));
        RecyclerView list = (RecyclerView) find(screen, rowId, listId);
        // Under Robolectric the list has no child views until it is measured and laid out; the
        // 1000 × 1000 area gives getChildAt room to return the option at index.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        tap(list.getChildAt(index));
    }

    /** The value a DropdownRow shows. */
    protected static String shown(Fragment screen, int rowId) {
        return text(screen.requireView().findViewById(rowId), R.id.tv_current_item_value);
    }

    /** Presses the left (continue/confirm) button of the dialog shown last. */
    protected static void confirmDialog() {
        // Tests that cancel press btn_right instead.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_left));
    }

    protected String lastToast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.toast_message);
    }

    protected String str(int id) {
        return app.getString(id);
    }

    protected Fragment current() {
        return app.getNavigator().getCurrentFragment();
    }

    protected static boolean ready() {
        return AppState.getInstance().isReady();
    }

    protected SettingPreferences prefs() {
        // A new instance is made on each call, so every read sees what is stored at that moment.
        return new SettingPreferences(app);
    }

    protected int mark() {
        // The size of the command list serves as the mark.
        return rule.camera.commands().size();
    }

    /** Commands the camera received since mark() gave from. */
    protected List<String> sentSince(int from) {
        // The end is the list size at call time, so call this after awaiting the step's last
        // command.
        return rule.camera.commands().subList(from, rule.camera.commands().size());
    }
}
