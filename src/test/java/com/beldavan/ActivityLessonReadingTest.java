/*
 * Checks the reading drill. Picks score points, and a pass with an error ends in a dialog naming
 * the error count. Only an error-free pass sets the lesson's reading flag. Each pick reads the
 * English word from the screen and looks up its translation through App.lessonWord.
 */
package com.beldavan;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.beldavan.data.SchemaHelper;
import com.beldavan.data.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonReadingTest {
    private static final String L1 = "91b525b6-7f3e-11ea-ab38-2c4d543be9e1";
    private static final int EN = R.id.fragment_lesson_readings_tv_name_en;
    private final SchemaHelper db = new SchemaHelper(App.context());

    @Test
    public void picksScoreAndOnlyCleanPassMarksLessonRead() {
        Activity a = open();
        String word = App.text(a, EN);
        pick(a, false);
        // A wrong pick costs one point and keeps the same word on screen.
        assertEquals(-1, db.getConfig().getPoints());
        assertEquals(word, App.text(a, EN));
        for (int i = 0; i < 10; i++) pick(a, true);
        // The points are -1 + 10 right picks = 9; those ten picks finish a pass, and its one error
        // shows in the dialog title.
        assertEquals(9, db.getConfig().getPoints());
        assertEquals(App.context().getString(R.string.lesson_done_with_error) + " 1.", dialogTitle());
        assertEquals(0, db.getUserLesson(L1, db.getConfig().getUserUuid()).getIsReading());
        for (int i = 0; i < 10; i++) pick(a, true);
        assertEquals(App.context().getString(R.string.lesson_done), dialogTitle());
        // The second, clean pass shows the plain done title and sets the flag.
        assertEquals(1, db.getUserLesson(L1, db.getConfig().getUserUuid()).getIsReading());
    }

    @Test
    public void lessonOfThreeWordsOpensFromCurrentLessonHub() throws Exception {
        App.keepWords(3);
        try (AutoCloseable watchdog = App.watchdog()) {
            Activity a = App.currentSection(R.id.main_activity_reading);
            // With three words kept, the first word shown must be one of these three.
            assertTrue(Arrays.asList("be", "and", "I").contains(App.text(a, EN)));
        }
    }

    private Activity open() {
        return App.section(App.launch(), R.id.activity_lesson_ll_reading);
    }

    /** Taps the option showing the word's translation, or one that does not. */
    private static void pick(Activity a, boolean right) {
        App.pick(a, App.lessonWord(App.text(a, EN)).getNameRu(), right, R.id.fragment_lesson_readings_tv_1,
                R.id.fragment_lesson_readings_tv_2, R.id.fragment_lesson_readings_tv_3, R.id.fragment_lesson_readings_tv_4);
    }

    private static String dialogTitle() {
        // Reads the title of the most recent dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_error_title)).getText().toString();
    }
}
