/*
 * Robolectric checks of how the download screen comes up: its texts and progress bar after a
 * normal launch, an immediate finish when the game's activity is not registered, and the switch of
 * background and margins when rotated to landscape. Two of the tests call serve with a handler
 * that closes each exchange unanswered, so no resource bytes reach the screen. The texts helper
 * collects the text of every TextView in a view tree, which lets a test look for a string anywhere
 * in the window.
 */
package com.solvoza.mod.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvoza.mod.download.ui.MainActivity;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

public class LaunchTest extends AppHarness {

    @Test
    public void launchShowsTheScreen() throws Exception {
        // Closing each exchange without sending a response keeps the screen in its starting state,
        // with nothing downloaded.
        serve(HttpExchange::close);
        MainActivity activity = launch();

        assertTrue(texts(activity.getWindow().getDecorView()).contains("示例游戏"));
        assertEquals("暂停", activity.pauseButton.getText().toString());
        assertEquals(View.VISIBLE, activity.progressView.getVisibility());
        // A non-null parent shows the progress view was put into the layout and not only created.
        assertNotNull(activity.progressView.getParent());
        // A parent's exact size wins over the bar's own minimum.
        activity.progressView.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        assertEquals(500, activity.progressView.getMeasuredWidth());
        assertEquals(60, activity.progressView.getMeasuredHeight());
    }

    @Test
    public void unregisteredGameFinishesAtOnce() {
        // With game.GameActivity removed from the package manager, the launch target cannot be
        // resolved; the null statusText shows the screen finished before its views were bound.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new ComponentName(RuntimeEnvironment.getApplication(), "game.GameActivity"));
        MainActivity activity = launch();

        assertTrue(activity.isFinishing());
        assertNull(activity.statusText);
    }

    /**
     * NATIVE graphics mode decodes the background images, so the width-to-height comparisons below
     * have real intrinsic sizes to work with.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotationSwapsBackgroundAndMargins() throws Exception {
        serve(HttpExchange::close);
        MainActivity activity = launch();
        Drawable portrait = activity.rootLayout.getBackground();
        int infoTop = ((ViewGroup.MarginLayoutParams) activity.infoLayout.getLayoutParams()).topMargin;
        int barBottom = ((ViewGroup.MarginLayoutParams) activity.bottomBar.getLayoutParams()).bottomMargin;
        assertTrue(portrait.getIntrinsicWidth() < portrait.getIntrinsicHeight());

        // Both steps are needed: the qualifier makes landscape resources the ones loaded, and the
        // configuration change through the controller tells the activity to reapply them.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        Drawable background = activity.rootLayout.getBackground();
        assertTrue(background.getIntrinsicWidth() > background.getIntrinsicHeight());
        float density = activity.getResources().getDisplayMetrics().density;
        // Margins are in pixels: at density 2.0, 64dp becomes 128 and 60dp becomes 120; the (int)
        // cast drops any fraction.
        assertEquals((int) (64 * density), ((ViewGroup.MarginLayoutParams) activity.infoLayout.getLayoutParams()).topMargin);
        assertEquals((int) (60 * density), ((ViewGroup.MarginLayoutParams) activity.bottomBar.getLayoutParams()).bottomMargin);
        // The portrait values must differ from the landscape ones, or the equalities above would
        // pass without any change happening.
        assertNotEquals(infoTop, (int) (64 * density));
        assertNotEquals(barBottom, (int) (60 * density));
    }

    /**
     * Depth-first: a TextView, Buttons included since they extend it, gives its own text; a
     * ViewGroup gives its children's texts in child order; any other view gives nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
