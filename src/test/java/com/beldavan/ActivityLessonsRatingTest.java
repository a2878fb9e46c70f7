/*
 * Checks the rating prompt shown when the lesson list is launched. Whether it appears depends on
 * the stored points and on the stored rating date. The later button sets that date to today, and
 * the rate button sets it to DONE. launchPrompt() saves the config, launches the list, and returns
 * a dialog only if a new one is showing.
 */
package com.beldavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.beldavan.data.Config;
import com.beldavan.data.SchemaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonsRatingTest {
    private final SchemaHelper db = new SchemaHelper(App.context());
    private Activity lessons;
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

    @Test
    public void promptShowsAbove35PointsAndLaterWaitsADay() {
        // 35 points show no prompt, and 36 points do.
        assertNull(launchPrompt(35, null));
        launchPrompt(36, null).findViewById(R.id.dialog_rating_btn_late).performClick();
        App.idle();
        assertEquals(day.format(new Date()), db.getConfig().getRatingDate());
        assertNull(launchPrompt(36, null));
        // A date 86400000 ms (one day) back lets the prompt return.
        assertNotNull(launchPrompt(36, day.format(new Date(System.currentTimeMillis() - 86400000L))));
    }

    @Test
    public void rateStopsThePromptForGoodAndOpensTheStore() {
        Dialog dialog = launchPrompt(36, null);
        dialog.findViewById(R.id.dialog_rating_btn_rating).performClick();
        App.idle();
        assertEquals("DONE", db.getConfig().getRatingDate());
        Intent store = shadowOf(lessons).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The rate button starts a view intent for the app's store entry.
        assertEquals("market://details?id=com.beldavan", store.getDataString());
        assertNull(launchPrompt(36, null));
    }

    /** Launches the lesson list with these points (and rating date); returns the prompt shown. */
    private Dialog launchPrompt(int points, String ratingDate) {
        Config config = db.getConfig();
        config.setPoints(points);
        if (ratingDate != null) {
            config.setRatingDate(ratingDate);
        }
        db.save(config);
        Dialog before = ShadowDialog.getLatestDialog();
        lessons = App.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Comparing with the dialog seen before the launch keeps an old dialog from being taken
        // for a new prompt.
        return dialog != before && dialog.isShowing() ? dialog : null;
    }
}
