/*
 * Robolectric tests that every screen with the navigation drawer routes its six items to the same
 * six activities. Each opened screen must show the seeded user name and rating in its header. The
 * share item must start a chooser around a send intent that carries a store link. The user name
 * and points are saved before the first launch so that each header can show them.
 */
package com.beldavan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.beldavan.data.*;
import com.google.android.material.navigation.NavigationView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Parallel with SCREENS: the item at each index is expected to open the activity class at the
     * same index.
     */
    private static final int[] IDS = {R.id.all_lessons, R.id.current_lesson, R.id.nav_library,
            R.id.nav_repeat_words, R.id.nav_reports, R.id.nav_settings};
    private static final Class<?>[] SCREENS = {ActivityLessons.class, MainActivity.class, ActivityLibrary.class,
            ActivityRepeatWords.class, ActivityReports.class, ActivitySettings.class};

    /**
     * The repeat-words screen holds its drawer under its own view id, so the lookup falls back to
     * that id.
     */
    private static NavigationView nav(Activity a) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        return nav != null ? nav : a.findViewById(R.id.activity_repeat_words_nav_view);
    }

    private static Activity launch() {
        SchemaHelper db = new SchemaHelper(App.context());
        Config config = db.getConfig();
        config.setUserName("Аня");
        config.setPoints(7);
        db.save(config);
        return App.launch();
    }

    private static void select(Activity from, int id) {
        // The assertion fails unless the menu reports the item as handled, so an item missing from
        // a screen's drawer stops the test here.
        assertTrue(nav(from).getMenu().performIdentifierAction(id, 0));
        App.idle();
    }

    private static void route(Activity from) {
        for (int i = 0; i < IDS.length; i++) {
            select(from, IDS[i]);
            Activity screen = App.next(from);
            assertEquals(SCREENS[i], screen.getClass());
            // Only the first two header texts, name and rating, are compared on the opened
            // screens.
            assertEquals(Arrays.asList("Аня", "Рейтинг: 1 место"), App.texts(nav(screen).getHeaderView(0)).subList(0, 2));
        }
        select(from, R.id.nav_share);
        // The chooser is looked up among the application context's started intents, not the
        // screen's.
        Intent chooser = shadowOf(App.context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void launcherDrawerShowsUserAndOpensEveryScreen() {
        Activity lessons = launch();
        // On the launcher all three header texts show, the last one coming from the 7 points saved
        // in launch().
        assertEquals(Arrays.asList("Аня", "Рейтинг: 1 место", "7 баллов"), App.texts(nav(lessons).getHeaderView(0)));
        route(lessons);
    }

    @Test
    public void everyScreenWithTheDrawerRoutesTheSameWay() {
        Activity lessons = launch();
        // Opens each of the six screens from the lesson list and routes every item from it, so
        // every screen is checked against every item.
        for (int id : IDS) {
            select(lessons, id);
            route(App.next(lessons));
        }
    }
}
