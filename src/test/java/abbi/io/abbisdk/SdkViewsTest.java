/*
 * Checks two SDK views built directly on an activity. BubbleLayout must show exactly one child for
 * each state from 0 to 8, a different one each time, and none for 9. LoaderFragment must fill the
 * screen with a centred spinner that swallows touches. shown is the shared probe, and it fails as
 * soon as two children are visible.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkViewsTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void bubbleShowsExactlyOneViewPerStateAndNoneOutOfRange() {
        BubbleLayout bubble = new BubbleLayout(activity, 60, 40, 8);
        // Before any state is set, the bubble shows an image.
        assertTrue(shown(bubble) instanceof android.widget.ImageView);

        Set<View> seen = new HashSet<>();
        for (int state = 0; state <= 8; state++) {
            bubble.setMainBubbleState(state);
            seen.add(shown(bubble));
        }
        // Nine distinct views for nine states means no two states share a child.
        assertEquals(9, seen.size());
        bubble.setMainBubbleState(1);
        assertTrue(shown(bubble) instanceof ProgressBar);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) shown(bubble).getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);

        // State 9 is past the range and hides every child.
        bubble.setMainBubbleState(9);
        assertNull(shown(bubble));
    }

    @Test
    public void loaderFragmentCoversActivityWithCentredSpinnerAndTakesTouches() {
        LoaderFragment loader = new LoaderFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, loader).commitNow();

        RelativeLayout overlay = (RelativeLayout) loader.getView();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertEquals(AppStyles.LOADER_BACKGROUND, ((ColorDrawable) overlay.getBackground()).getColor());
        RelativeLayout.LayoutParams spinner = (RelativeLayout.LayoutParams) ((ProgressBar) overlay.getChildAt(0)).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, spinner.getRules()[RelativeLayout.CENTER_IN_PARENT]);

        long now = SystemClock.uptimeMillis();
        // A down event returning true means the overlay consumes touches, keeping them from the
        // views beneath it.
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    /** The one visible child, or null when none is; fails when more than one is. */
    private static View shown(ViewGroup bubble) {
        View shown = null;
        for (int i = 0; i < bubble.getChildCount(); i++) {
            if (bubble.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertNull("more than one view shows", shown);
                shown = bubble.getChildAt(i);
            }
        }
        return shown;
    }
}
