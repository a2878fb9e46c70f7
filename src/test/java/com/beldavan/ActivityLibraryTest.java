/*
 * Robolectric tests that drive the library and repeat-words screens through the App helpers and
 * the seeded database. The first saves a sentence row and a photo file for each library word, then
 * expects the library counter to wrap both ways and photos to load. It also expects a tap on the
 * photo to speak the English name once text-to-speech is reported ready. The second expects
 * repeat, with nothing learned, to show an error dialog that leads to the lesson list. The third
 * syncs a course from a local CourseServer, marks four words learned on the new-words screen, and
 * expects them back on repeat, where one is then unmarked.
 */
package com.beldavan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.widget.*;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import com.beldavan.data.*;
import com.beldavan.stubs.CourseServer;
import java.io.*;
import java.nio.file.Paths;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ActivityLibraryTest {

    /**
     * Clicks the view and drains the main looper so work the click posted has run. It then returns
     * the library counter text, or null on screens that have no such view, such as the new-words
     * and repeat screens, whose callers ignore the result.
     */
    private static String click(Activity a, int id) {
        a.findViewById(id).performClick();
        App.idle();
        TextView counter = a.findViewById(R.id.fragment_lesson_library_tv_counter);
        return counter == null ? null : counter.getText().toString();
    }

    @Test
    public void libraryBrowsesSpeaksAndShowsPhotos() throws Exception {
        // The counter asserts below read /10, so this extra row at position 11 must be left out of
        // the library count.
        new SchemaHelper(App.context()).save(new Word("91b525c1-7f3e-11ea-ab38-2c4d543be9e1", "91b525b6-7f3e-11ea-ab38-2c4d543be9e1",
                11, "He is here.", "Он здесь.", "", "", 0, 0, 0, "")); // a sentence, not in the library
        ActivityLibrary library = (ActivityLibrary) App.drawer(App.launch(), R.id.nav_library);
        RoundedImageView photo = library.findViewById(R.id.fragment_lesson_library_iv_photo);
        // No photo files exist yet, so the first word shows a drawable with no bitmap.
        assertNull(((RoundedBitmapDrawable) photo.getDrawable()).getBitmap());
        File dir = new File(library.getFilesDir(), "GoodEnglishPhoto");
        dir.mkdirs();
        // Writes an 8x8 PNG, named by the word's uuid with a .jpg ending, for each library word.
        // The screen is expected to load it when it moves to another word, which is why the bitmap
        // is checked only after a click.
        for (Word word : new SchemaHelper(library).getWordsInLibrary("", false, false)) {
            try (OutputStream out = new FileOutputStream(new File(dir, word.getUuid() + ".jpg"))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // From the first of ten words, prev wraps to the last (10/10), and next from there wraps
        // back to 1/10.
        assertEquals("10/10", click(library, R.id.fragment_lesson_library_btn_prev));
        assertNotNull(((RoundedBitmapDrawable) photo.getDrawable()).getBitmap());
        assertEquals("1/10", click(library, R.id.fragment_lesson_library_btn_next));

        // Two things must happen before a tap on the photo can speak: the shadow engine must
        // report UK English as available, and the activity must receive a passing voice-data check
        // result. The idle lets the engine's setup run.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        shadowOf(library).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        App.idle();
        photo.performClick();
        assertEquals(App.text(library, R.id.fragment_lesson_library_tv_name_en), shadowOf(library.tts).getLastSpokenText());
    }

    @Test
    public void repeatWithNothingLearnedLeadsToLessonList() {
        // The fresh database has no learned words, so opening repeat is expected to show the error
        // dialog at once.
        Activity repeat = App.drawer(App.launch(), R.id.nav_repeat_words);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Здесь пока нет слов", ((TextView) dialog.findViewById(R.id.dialog_error_title)).getText().toString());
        dialog.findViewById(R.id.dialog_error_btn_ok).performClick();
        assertTrue(App.next(repeat) instanceof ActivityLessons);
    }

    @Test
    public void wordsLearnedOnNewWordsComeBackOnRepeat() throws Exception {
        // The sync URL points at the local server before launch, and AsyncTasks run inline, so the
        // course is in the database by the time the new-words screen opens. The server can then be
        // stopped.
        CourseServer server = new CourseServer(Paths.get("stubs/course.json"));
        ActivityLessonNewWords.strURL = server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity lessons = App.launch();
        Activity words = App.section(lessons, R.id.activity_lesson_ll_new_words);
        server.stop();
        // Maps each English name shown to its Russian one for the four words marked done, so that
        // repeat rounds can be checked against them.
        Map<String, String> learned = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            learned.put(App.text(words, R.id.fragment_lesson_new_words_tv_name_en),
                    App.text(words, R.id.fragment_lesson_new_words_tv_name_ru));
            click(words, R.id.fragment_lesson_new_words_btn_is_done);
            click(words, R.id.fragment_lesson_new_words_btn_next);
        }

        Activity repeat = App.drawer(lessons, R.id.nav_repeat_words);
        SchemaHelper db = new SchemaHelper(repeat);
        View test = repeat.findViewById(R.id.activity_repeat_words_ll_test);
        // Counts test rounds. App.texts on the hidden test layout gives an empty list, and a shown
        // test adds four answer texts, hence size / 4.
        int tests = 0;
        // Cards and tests come at random; after one word is unmarked, rounds have three words.
        for (int i = 0; i < 40; i++) {
            String ru = learned.get(App.text(repeat, R.id.activity_repeat_words_tv_name_en));
            List<String> answers = App.texts(test);
            tests += answers.size() / 4;
            // For the first 20 rounds, a card must show the Russian of the English word, and a
            // test must offer it among its answers. After that, on the first card seen while all
            // four words are still learned, is_done is clicked to unmark that word, so the final
            // count expects three.
            if (i < 20) {
                assertTrue(answers.isEmpty() ? ru.equals(App.text(repeat, R.id.activity_repeat_words_tv_name_ua)) : answers.contains(ru));
            } else if (answers.isEmpty() && db.getLearnedWords().size() == 4) {
                click(repeat, R.id.activity_repeat_words_btn_is_done);
            }
            click(repeat, R.id.activity_repeat_words_btn_next);
        }
        assertTrue(tests > 0);
        assertEquals(3, db.getLearnedWords().size());
    }
}
