/*
 * Robolectric tests for the current-lesson hub reached from the drawer. The first expects the hub
 * to show lesson 1's name and five visible sections with the next-lesson button hidden, and
 * expects reading to open with the lesson uuid as an extra. The second marks lesson 1 done and
 * expects the button to appear. The button must do nothing while there is no following lesson.
 * Once lesson 2 is added to the course, the button must make it current and open its hub.
 */
package com.beldavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.beldavan.data.SchemaHelper;
import com.beldavan.data.UserLesson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LESSON_1 = "91b525b6-7f3e-11ea-ab38-2c4d543be9e1";
    private static final String LESSON_2 = "a3c1e2d0-7f3e-11ea-ab38-2c4d543be9e1";

    @Test
    public void hubShowsCurrentLessonAndOpensItsSections() {
        Activity hub = App.drawer(App.launch(), R.id.current_lesson);
        assertEquals("Урок 1", App.text(hub, R.id.fragment_lesson_new_words_tv_name_en));
        for (int id : new int[]{R.id.main_activity_new_words, R.id.main_activity_reading, R.id.main_activity_audio,
                R.id.main_activity_write, R.id.main_activity_speak}) {
            assertEquals(View.VISIBLE, hub.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, hub.findViewById(R.id.main_activity_go_to_next_lesson).getVisibility());

        App.touch(hub, R.id.main_activity_reading);
        Activity reading = App.next(hub);
        assertTrue(reading instanceof ActivityLessonReading);
        // The section learns its lesson through the "lesson_uuid" string extra.
        assertEquals(LESSON_1, reading.getIntent().getStringExtra("lesson_uuid"));
    }

    @Test
    public void nextLessonShowsWhenDoneAndMovesOn() {
        Activity lessons = App.launch();
        SchemaHelper db = ActivityLessons.getDb();
        String course = db.getConfig().getCourseUuid();
        // In this test, setting is_done to 2 on lesson 1's progress row is what makes the
        // next-lesson button show.
        UserLesson state = db.getUserLesson(LESSON_1, db.getConfig().getUserUuid());
        state.setIsDone(2);
        db.save(state);

        Activity hub = App.drawer(lessons, R.id.current_lesson);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.main_activity_go_to_next_lesson).getVisibility());
        App.touch(hub, R.id.main_activity_go_to_next_lesson); // the last lesson has no next one
        // With no following lesson, the current lesson stays lesson 1.
        assertEquals(LESSON_1, db.getCurrentLesson().getUuid());
        // Adds lesson 2 under the same course; the touch below is then expected to move on to it.
        db.updateLesson(LESSON_2, "Урок 2", course, 2, 2, course);
        App.touch(hub, R.id.main_activity_go_to_next_lesson);
        Activity next = App.next(hub);
        // The move is saved in the config, and the newly started hub shows the new lesson's name.
        assertEquals(LESSON_2, db.getConfig().getCurrentLessonUuid());
        assertEquals("Урок 2", App.text(next, R.id.fragment_lesson_new_words_tv_name_en));
    }
}
