/*
 * Checks the lesson list that the launcher opens: its title and rows, and the icon each row gets
 * from the lesson's done state. It also checks the course dialog shown when the stored course is
 * unknown. Opening a lesson needs four words and moves the current lesson only forward. Lessons,
 * words and user-lesson states are written through SchemaHelper before each launch.
 */
package com.beldavan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldavan.data.Config;
import com.beldavan.data.SchemaHelper;
import com.beldavan.data.UserLesson;
import com.beldavan.data.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonsTest {
    private static final String COURSE = "21747fa4-7f13-11ea-ab38-2c4d543be9e1";
    private static final String L1 = "91b525b6-7f3e-11ea-ab38-2c4d543be9e1";
    private final SchemaHelper db = new SchemaHelper(App.context());

    @Test
    public void launcherShowsSeededLesson() {
        Activity activity = App.launch();
        assertTrue(activity instanceof ActivityLessons);
        assertEquals("Курс", activity.getTitle().toString());
        // The row text carries two leading spaces.
        assertTrue(App.texts(activity.getWindow().getDecorView()).contains("  Урок 1"));
    }

    @Test
    public void rowsShowLockEditOrCheckByLessonState() {
        db.updateLesson("L2", "Урок 2", COURSE, 2, 2, "");
        db.updateLesson("L3", "Урок 3", COURSE, 2, 3, "");
        Config config = db.getConfig();
        config.setCurrentLessonUuid("L2");
        db.save(config);
        state(L1, 2);
        state("L2", 1); // the current lesson is in state 1, so position 3 is listed too
        ListView list = App.launch().findViewById(R.id.activity_lessons_list_view);
        // Expected icons by row: L1, done with state 2, gets the check; the current L2 gets edit;
        // L3 gets lock.
        int[] icons = {R.drawable.check, R.drawable.edit, R.drawable.lock};
        for (int i = 0; i < 3; i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.activity_lessons_list_item_image_block);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void unresolvedCourseIsPickedFromDialogAndSaved() {
        Config config = db.getConfig();
        // A course uuid that matches no course makes the launch ask for one.
        config.setCourseUuid("unknown");
        db.save(config);
        Activity activity = App.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Курс", shadowOf(dialog).getAdapter().getItem(0));
        // Picking the first course saves its uuid and fills the list.
        shadowOf(dialog).clickOnItem(0);
        App.idle();
        assertEquals(COURSE, db.getConfig().getCourseUuid());
        assertTrue(App.texts(activity.getWindow().getDecorView()).contains("  Урок 1"));
    }

    @Test
    public void lessonOpensOnlyWithFourWordsAndMovesCurrentLessonForward() {
        db.updateLesson("L2", "Урок 2", COURSE, 2, 2, "");
        for (int i = 1; i <= 3; i++) {
            db.save(word(i));
        }
        state(L1, 1); // lists lesson 2
        Activity activity = App.launch();
        // Row 1 is lesson 2, which has only three words, so the tap gives a toast and no screen.
        tap(activity, 1);
        assertEquals(App.context().getString(R.string.no_words), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        db.save(word(4));
        tap(activity, 1);
        // With a fourth word the lesson opens and becomes the current lesson.
        assertTrue(App.next(activity) instanceof ActivityLesson);
        assertEquals("L2", db.getConfig().getCurrentLessonUuid());
        tap(activity, 0);
        assertTrue(App.next(activity) instanceof ActivityLesson);
        // Opening the earlier lesson 1 leaves L2 as the current lesson.
        assertEquals("L2", db.getConfig().getCurrentLessonUuid());
    }

    private static Word word(int i) {
        // The word's uuid, position and two names all take i, so w1 to w4 are distinct words of
        // L2.
        return new Word("w" + i, "L2", i, "w" + i, "с" + i, "", "", 1, 0, 0, "");
    }

    private void tap(Activity activity, int row) {
        ((ListView) activity.findViewById(R.id.activity_lessons_list_view)).performItemClick(null, row, row);
        App.idle();
    }

    private void state(String lesson, int isDone) {
        UserLesson userLesson = db.getUserLesson(lesson, db.getConfig().getUserUuid());
        // Writes the done state into this user's row for the lesson.
        userLesson.setIsDone(isDone);
        db.save(userLesson);
    }
}
