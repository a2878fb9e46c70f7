/*
 * Checks the writing drill, where letter tiles are tapped to rebuild the word whose translation is
 * shown. Tapping an answer slot gives its letter back, a wrong order scores -1, and only an
 * error-free pass sets the lesson's writing flag. The drill leaves out words longer than ten
 * letters, which the tests use to drop a word or to empty the lesson.
 */
package com.beldavan;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavan.data.SchemaHelper;
import com.beldavan.data.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonWriteTest {
    private static final String L1 = "91b525b6-7f3e-11ea-ab38-2c4d543be9e1";
    private final SchemaHelper db = new SchemaHelper(App.context());

    @Test
    public void tilesRebuildWordLastLetterTakenBackAndOnlyCleanPassMarks() {
        // "I" (no wrong order possible) becomes a word over ten letters, which the drill skips
        db.save(new Word("91b525b9-7f3e-11ea-ab38-2c4d543be9e1", L1, 3, "extraordinary", "необычный", "", "", 1, 0, 0, ""));
        Activity a = open();
        String word = word(a);
        spell(a, word.substring(0, 1));
        // The first answer slot holds the letter just tapped, and tapping it empties the slot.
        TextView slot = (TextView) ((ViewGroup) a.findViewById(R.id.fragment_lesson_writing_ll_answer)).getChildAt(0);
        assertEquals(word.substring(0, 1), slot.getText().toString());
        slot.performClick();
        assertEquals("", slot.getText().toString());
        spell(a, new StringBuilder(word).reverse().toString()); // reuses the tile given back
        // Letters in reverse order count as a mistake worth -1 point, and the same word stays.
        assertEquals(-1, db.getConfig().getPoints());
        assertEquals(word, word(a));
        // Each pass has nine words, because the long word is skipped.
        for (int i = 0; i < 18; i++) { // a pass with the error, then a clean pass
            if (i == 9) assertEquals(0, db.getUserLesson(L1, db.getConfig().getUserUuid()).getIsWriting());
            // The long word never comes up.
            assertNotEquals("extraordinary", word(a));
            spell(a, word(a));
        }
        // Each right spelling adds two points: -1 + 18 × 2 = 35.
        assertEquals(35, db.getConfig().getPoints());
        assertEquals(1, db.getUserLesson(L1, db.getConfig().getUserUuid()).getIsWriting());
    }

    @Test
    public void lessonOfOnlyLongWordsEndsItsPass() {
        App.keepWords(1);
        // Overwrites a lesson word with a 13-letter word, so with one word kept nothing is left to
        // spell.
        db.save(new Word("91b525b7-7f3e-11ea-ab38-2c4d543be9e1", L1, 1, "extraordinary", "необычный", "", "", 1, 0, 0, ""));
        Activity a = App.currentSection(R.id.main_activity_write);
        // No tiles are built, and the done dialog shows at once.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.fragment_lesson_writing_ll_task)).getChildCount());
        assertEquals(App.context().getString(R.string.lesson_done),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_error_title)).getText().toString());
    }

    private Activity open() {
        return App.section(App.launch(), R.id.activity_lesson_ll_write);
    }

    private static String word(Activity a) {
        return App.lessonWord(App.text(a, R.id.fragment_lesson_writing_tv_name_ua)).getNameEn();
    }

    /** Taps an unused tile for each letter in turn. */
    private static void spell(Activity a, String letters) {
        ViewGroup task = a.findViewById(R.id.fragment_lesson_writing_ll_task);
        List<TextView> used = new ArrayList<>();
        for (char c : letters.toCharArray()) {
            for (int i = 0; i < task.getChildCount(); i++) {
                TextView tile = (TextView) task.getChildAt(i);
                // A tile already used is skipped, so a doubled letter takes a second tile.
                if (!used.contains(tile) && tile.getText().toString().equals(String.valueOf(c))) {
                    used.add(tile);
                    tile.performClick();
                    break;
                }
            }
        }
    }
}
