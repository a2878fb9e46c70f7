package com.beldavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonsTest {

    @Test
    public void launcherShowsSeededLesson() {
        Activity activity = App.launch();
        assertTrue(activity instanceof ActivityLessons);
        assertEquals("Курс", activity.getTitle().toString());
        assertTrue(App.texts(activity.getWindow().getDecorView()).contains("  Урок 1"));
    }
}
