/*
 * Checks the speaking drill. The word is read from the shown translation and mapped back through
 * App.lessonWord, and say() answers the recognizer request that the speak button starts. The test
 * then checks the points, the error line, the word photo and the lesson's listening flag.
 */
package com.beldavan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.beldavan.data.SchemaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonSpeakTest {
    private static final String L1 = "91b525b6-7f3e-11ea-ab38-2c4d543be9e1";
    private final SchemaHelper db = new SchemaHelper(App.context());

    @Test
    public void answersScoreShowPhotoAndOnlyCleanPassMarksLesson() throws Exception {
        // A small JPEG in the app's GoodEnglishPhoto folder, named by a word's uuid, is the photo
        // that word should show.
        File dir = new File(App.context().getFilesDir(), "GoodEnglishPhoto");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "91b525b7-7f3e-11ea-ab38-2c4d543be9e1.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); // "be"
        }
        Activity a = open();
        String word = word(a);
        // A wrong answer costs one point, shows the no-right text and keeps the same word.
        say(a, "wrong");
        assertEquals(-1, db.getConfig().getPoints());
        assertTrue(App.text(a, R.id.fragment_lesson_speak_tv_error).startsWith(App.context().getString(R.string.no_right)));
        assertEquals(word, word(a));
        for (int i = 0; i < 20; i++) { // a pass with the error, then a clean pass
            if (i == 10) assertEquals(0, db.getUserLesson(L1, db.getConfig().getUserUuid()).getIsListening());
            word = word(a);
            ImageView photo = a.findViewById(R.id.fragment_lesson_speek_iv_photo);
            // Only the word with a photo file gets a bitmap in the rounded drawable.
            assertEquals(word.equals("be"), ((RoundedBitmapDrawable) photo.getDrawable()).getBitmap() != null);
            // An answer in upper case still counts as right.
            say(a, word.toUpperCase());
        }
        // Each right answer adds three points: -1 + 20 × 3 = 59.
        assertEquals(59, db.getConfig().getPoints());
        assertEquals(1, db.getUserLesson(L1, db.getConfig().getUserUuid()).getIsListening());
    }

    private Activity open() {
        return App.section(App.launch(), R.id.activity_lesson_ll_speak);
    }

    private static String word(Activity a) {
        return App.lessonWord(App.text(a, R.id.fragment_lesson_speak_tv_name_ua)).getNameEn();
    }

    /** Taps speak, answers the recognizer with the text and waits out the 500 ms delay. */
    private static void say(Activity a, String text) {
        a.findViewById(R.id.fragment_lesson_speak_btn_speak).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The speak button must start speech recognition and not some other activity.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(text))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
