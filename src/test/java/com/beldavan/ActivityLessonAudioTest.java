/*
 * Drives the listening drill through Robolectric. The lesson screen is opened from the launcher
 * and the voice-data check is answered as passed. Each round taps the speaker button to learn the
 * spoken word before picking an option. Points and the lesson's listening flag are then read back
 * through SchemaHelper.
 */
package com.beldavan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;

import com.beldavan.data.SchemaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonAudioTest {
    private static final String L1 = "91b525b6-7f3e-11ea-ab38-2c4d543be9e1";
    private final SchemaHelper db = new SchemaHelper(App.context());

    @Test
    public void speakerSaysWordPicksScoreAndOnlyCleanPassMarksLesson() {
        ActivityLessonAudio a = open();
        String word = spoken(a);
        // A wrong pick costs one point, and the same word is asked again, as the next two asserts
        // show.
        pick(a, false);
        assertEquals(-1, db.getConfig().getPoints());
        assertEquals(word, spoken(a));
        // Ten right picks end a pass; because that pass held an error, the listening flag stays 0.
        for (int i = 0; i < 10; i++) pick(a, true);
        assertEquals(0, db.getUserLesson(L1, db.getConfig().getUserUuid()).getIsListening());
        for (int i = 0; i < 10; i++) pick(a, true);
        // A clean second pass sets the flag, and the points come to -1 + 20 right picks = 19.
        assertEquals(19, db.getConfig().getPoints());
        assertEquals(1, db.getUserLesson(L1, db.getConfig().getUserUuid()).getIsListening());
    }

    @Test
    public void lessonOfThreeWordsOpensFromCurrentLessonHub() throws Exception {
        App.keepWords(3);
        try (AutoCloseable watchdog = App.watchdog()) {
            Activity a = App.currentSection(R.id.main_activity_audio);
            assertEquals(1, ((SeekBar) a.findViewById(R.id.fragment_lesson_readings_seek_bar)).getProgress());
        }
    }

    private ActivityLessonAudio open() {
        Activity audio = App.section(App.launch(), R.id.activity_lesson_ll_audio);
        // Answering the started voice-data check with a pass comes before spoken() reads the last
        // text from the activity's tts.
        shadowOf(audio).receiveResult(shadowOf(audio).getNextStartedActivityForResult().intent,
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        return (ActivityLessonAudio) audio;
    }

    private static String spoken(ActivityLessonAudio a) {
        // Every call taps the speaker, so pick() also speaks the word once before it chooses.
        a.findViewById(R.id.activity_lesson_audio_btn_volume).performClick();
        return shadowOf(a.tts).getLastSpokenText();
    }

    /** Taps the option showing the spoken word's translation, or one that does not. */
    private static void pick(ActivityLessonAudio a, boolean right) {
        App.pick(a, App.lessonWord(spoken(a)).getNameRu(), right, R.id.activity_lesson_audio_tv_1,
                R.id.activity_lesson_audio_tv_2, R.id.activity_lesson_audio_tv_3, R.id.activity_lesson_audio_tv_4);
    }
}
