/*
 * Tests of TutorialActivity's pager, page dots and Continue button. Each test first idles past the
 * button's click interval. Opened plainly, the tutorial shows two pages from the first one, and
 * Continue starts MainActivity, stores DISABLE_TUTORIAL as true and finishes. Opened with the
 * "tutorial" extra set to 1, it starts on the second page, and Continue only finishes and writes
 * no preference. dotImage tells the selected dot from the others by the drawable resource it was
 * created from.
 */
package com.ixtatia.dashcamng.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.tutorial.TutorialOneFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The two-page tutorial, opened after the terms or as help.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * setup runs the activity through create, start and resume and makes it visible, so views and
     * fragments exist before the clock is advanced.
     */
    private static TutorialActivity open(Intent intent) {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        // The Continue button drops clicks until its 300 ms interval has passed on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * The indicator's children are ImageViews in page order. The current page's dot shows
     * common_symbol_white, and the other dots show common_symbol_white_2.
     */
    private static int dotImage(TutorialActivity activity, int index) {
        ImageView dot = (ImageView) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(index);
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesThroughTwoPagesAndContinueOpensTheMainScreenForGood() {
        Application app = RuntimeEnvironment.getApplication();
        TutorialActivity activity = open(new Intent(app, TutorialActivity.class));
        ViewPager pager = activity.findViewById(R.id.tutorial_view_pager);

        assertEquals(2, pager.getAdapter().getCount());
        // The first fragment the manager holds belongs to the first page.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof TutorialOneFragment);
        assertEquals(R.drawable.common_symbol_white, dotImage(activity, 0));
        ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(1).performClick();
        // Clicking the second dot moves the pager to index 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.common_symbol_white, dotImage(activity, 1));
        // The dot that was selected before switches to the unselected drawable.
        assertEquals(R.drawable.common_symbol_white_2, dotImage(activity, 0));

        // The Continue control is an included layout, and its inner btn_common view is the one
        // that takes the click.
        activity.findViewById(R.id.btn_continue).findViewById(R.id.btn_common).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The default is false, so this only passes if true was written.
        assertTrue(app.getSharedPreferences("INFO_PREFERENCES", Context.MODE_PRIVATE).getBoolean("DISABLE_TUTORIAL", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asHelpItStartsOnTheSecondPageAndContinueOnlyCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // The extra is the index of the starting page, so 1 means the second of the two pages.
        TutorialActivity activity = open(new Intent(app, TutorialActivity.class).putExtra("tutorial", 1));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.tutorial_view_pager)).getCurrentItem());

        activity.findViewById(R.id.btn_continue).findViewById(R.id.btn_common).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        // Uses contains rather than getBoolean to show that no value was written at all, not even
        // false.
        assertFalse(app.getSharedPreferences("INFO_PREFERENCES", Context.MODE_PRIVATE).contains("DISABLE_TUTORIAL"));
        assertTrue(activity.isFinishing());
    }
}
