/*
 * Walks the new-words cards of the first lesson. It covers each card's texts and bold word,
 * marking cards learned, the test round that follows a full pass, and the prev, play and
 * auto-speak controls. Setup starts the course server and runs AsyncTasks inline, so the sync is
 * done when the screen opens. Setup also rewrites every transcription to the English word in
 * brackets, so the expected text can be computed.
 */
package com.beldavan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.beldavan.data.SchemaHelper;
import com.beldavan.data.Word;
import com.beldavan.stubs.CourseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonNewWordsTest {
    private static final String L1 = "91b525b6-7f3e-11ea-ab38-2c4d543be9e1";
    private static final int EN = R.id.fragment_lesson_new_words_tv_name_en;
    private final SchemaHelper db = new SchemaHelper(App.context());
    private final CourseServer server = new CourseServer(Paths.get("stubs/course.json"));

    @Before
    public void setUp() throws Exception {
        ActivityLessonNewWords.strURL = server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the sync ends before the test goes on
        // SQL string concatenation: a word with name_en cat gets the transcription [cat].
        db.getWritableDatabase().execSQL("UPDATE words SET transcription = '[' || name_en || ']'");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cardsMarkedLearnedComeBackAsTestsAfterFullPass() {
        Activity a = open();
        String user = db.getConfig().getUserUuid();
        // Ten cards make one pass, and during it the lesson's done state reads 1.
        for (int i = 0; i < 10; i++) {
            Word w = word(a);
            assertTrue(App.texts(a.getWindow().getDecorView()).containsAll(Arrays.asList(w.getNameRu(),
                    "[" + w.getNameEn() + "]", w.getSentenceEn(), w.getSentenceRu())));
            Spanned en = (Spanned) ((TextView) a.findViewById(R.id.fragment_lesson_new_words_tv_sentence_en)).getText();
            if (w.getSentenceEn().contains(w.getNameEn())) {
                // The first bold span of the English sentence must cover exactly the card's
                // English word; this is checked only when the sentence contains that word.
                StyleSpan bold = en.getSpans(0, en.length(), StyleSpan.class)[0];
                assertEquals(w.getNameEn(), en.subSequence(en.getSpanStart(bold), en.getSpanEnd(bold)).toString());
            }
            assertEquals(1, db.getUserLesson(L1, user).getIsDone());
            click(a, R.id.fragment_lesson_new_words_btn_is_done);
            assertEquals(1, db.getWordByUuid(w.getUuid()).getIsDone());
            click(a, R.id.fragment_lesson_new_words_btn_next);
        }
        // After the tenth next, the lesson's done state is 2 and the test panel replaces the
        // cards.
        assertEquals(2, db.getUserLesson(L1, user).getIsDone());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_lesson_new_words_ll_test).getVisibility());
        String tested = App.text(a, EN);
        // A right pick shows the right toast and moves on to a different word.
        pick(a, true);
        assertEquals(App.context().getString(R.string.right), ShadowToast.getTextOfLatestToast());
        assertNotEquals(tested, App.text(a, EN));
        Word w = word(a);
        // A wrong pick clears the word's learned flag and sends the word back to its card.
        pick(a, false);
        assertEquals(0, db.getWordByUuid(w.getUuid()).getIsDone());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_lesson_new_words_ll_new_word).getVisibility());
        assertEquals(w.getNameEn(), App.text(a, EN));
    }

    @Test
    public void prevWrapsPlaySpeaksAndMenuTogglesAutoSpeak() {
        ActivityLessonNewWords a = (ActivityLessonNewWords) open();
        // Passes the voice-data check so the activity's tts can be read after play.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        String first = App.text(a, EN);
        click(a, R.id.fragment_lesson_new_words_btn_prev);
        assertNotEquals(first, App.text(a, EN)); // wrapped to the last card
        click(a, R.id.fragment_lesson_new_words_btn_play);
        // Advances the main looper 600 ms, so delayed work posted by play can run before the
        // spoken text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(App.text(a, EN), shadowOf(a.tts).getLastSpokenText());
        shadowOf(a).clickMenuItem(R.id.menu_library_action_volume_off);
        // After the volume-off menu item is clicked, the stored config reports auto volume on.
        assertTrue(db.getConfig().isAutoVolume());
    }

    @Test
    public void lessonOfThreeWordsComesBackAsTests() throws Exception {
        // Only three words remain in the lesson, so three learned cards complete the pass.
        App.keepWords(3);
        Activity a = App.currentSection(R.id.main_activity_new_words);
        try (AutoCloseable watchdog = App.watchdog()) {
            for (int i = 0; i < 3; i++) {
                click(a, R.id.fragment_lesson_new_words_btn_is_done);
                click(a, R.id.fragment_lesson_new_words_btn_next);
            }
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_lesson_new_words_ll_test).getVisibility());
    }

    private Activity open() {
        return App.section(App.launch(), R.id.activity_lesson_ll_new_words);
    }

    private static Word word(Activity a) {
        return App.lessonWord(App.text(a, EN));
    }

    private static void click(Activity a, int id) {
        // App.idle follows each click, so later view reads see the click's effects.
        a.findViewById(id).performClick();
        App.idle();
    }

    /** Taps the option showing the word's translation, or one that does not. */
    private static void pick(Activity a, boolean right) {
        App.pick(a, word(a).getNameRu(), right, R.id.fragment_lesson_new_words_tv_1,
                R.id.fragment_lesson_new_words_tv_2, R.id.fragment_lesson_new_words_tv_3, R.id.fragment_lesson_new_words_tv_4);
    }
}
