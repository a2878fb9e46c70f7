/*
 * Checks the sentence screen of the first lesson, opened from the lesson hub. It covers the
 * counter and text on prev and next, speech on tap and with auto-speak, and the dialog shown when
 * the lesson has no sentences. Setup launches the lesson list, taps row 0 and keeps the hub.
 * section() taps a hub entry and returns the screen it starts.
 */
package com.beldavan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.*;
import com.beldavan.stubs.CourseServer;
import java.nio.file.Paths;
import java.util.Locale;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonSentenceTest {
    private final CourseServer server = new CourseServer(Paths.get("stubs/course.json"));
    private Activity hub;

    @Before
    public void setUp() throws Exception {
        ActivityLessonNewWords.strURL = server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity lessons = App.launch();
        ((ListView) lessons.findViewById(R.id.activity_lessons_list_view)).performItemClick(null, 0, 0);
        hub = App.next(lessons);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity section(int id) {
        App.touch(hub, id);
        return App.next(hub);
    }

    private static String click(Activity a, int id) {
        a.findViewById(id).performClick();
        App.idle();
        return App.text(a, R.id.fragment_lesson_library_tv_counter) + " " + App.text(a, R.id.fragment_lesson_library_tv_name_en);
    }

    @Test
    public void syncedLessonShowsItsSentences() {
        // Opening new words first runs the sync that brings the lesson's sentences.
        section(R.id.activity_lesson_ll_new_words);
        ActivityLessonSentence s = (ActivityLessonSentence) section(R.id.activity_lesson_ll_sentence);
        // Prev from sentence 1 wraps to 3/3, and next from 3/3 wraps back to 1/3.
        assertEquals("3/3 He is my friend, say hello to him.", click(s, R.id.fragment_lesson_library_btn_prev));
        assertEquals("1/3 I want to be a doctor.", click(s, R.id.fragment_lesson_library_btn_next));

        // UK English is made available before the voice-data check passes; the sentence is then
        // spoken when its text is tapped.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        shadowOf(s).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        App.idle();
        click(s, R.id.fragment_lesson_library_tv_name_en);
        assertEquals("I want to be a doctor.", shadowOf(s.tts).getLastSpokenText());
        // With auto-speak on, moving to the next sentence speaks it without a tap.
        shadowOf(s).clickMenuItem(R.id.menu_library_action_volume_off);
        assertEquals("2/3 We have a cat and you have a dog.", click(s, R.id.fragment_lesson_library_btn_next));
        assertEquals("We have a cat and you have a dog.", shadowOf(s.tts).getLastSpokenText());
    }

    @Test
    public void withoutSentencesDialogLeadsToLessonList() {
        // Without the sync there are no sentences, so the screen opens with this dialog.
        Activity s = section(R.id.activity_lesson_ll_sentence);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Здесь пока нет слов", ((TextView) dialog.findViewById(R.id.dialog_error_title)).getText().toString());
        shadowOf(s).clickMenuItem(R.id.menu_library_action_volume_off); // nothing to speak
        // The OK button leaves for the lesson list.
        dialog.findViewById(R.id.dialog_error_btn_ok).performClick();
        assertTrue(App.next(s) instanceof ActivityLessons);
    }
}
