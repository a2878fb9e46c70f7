/*
 * Robolectric tests for the reports screen and the seconds formatter. Study time is saved per
 * lesson and day through SchemaHelper. The list is then expected to show one total per day, newest
 * first, and a tap on a day toggles that day's per-lesson rows.
 */
package com.beldavan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.beldavan.data.LessonReport;
import com.beldavan.data.SchemaHelper;
import com.beldavan.utils.CalendarUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityReportsTest {
    private static final String LESSON_1 = "91b525b6-7f3e-11ea-ab38-2c4d543be9e1";

    @Test
    public void daysNewestFirstAndTapUnfoldsADay() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity lessons = App.launch();
        SchemaHelper db = ActivityLessons.getDb();
        // April 20 gets 65 s for lesson 1 and 30 s for the library, 95 s or 0:01:35 in all. April
        // 21 gets 3725 s, which is 1:02:05.
        report(db, LESSON_1, "2020-04-20", 65);
        report(db, "Библиотека", "2020-04-20", 30);
        report(db, LESSON_1, "2020-04-21", 3725);
        Activity reports = App.drawer(lessons, R.id.nav_reports);
        ListView list = reports.findViewById(R.id.activity_reports_list_view);
        assertEquals(Arrays.asList("2020-04-21", "1:02:05", "2020-04-20", "0:01:35"), App.texts(list));

        // Position 1 is the April 20 row. Its lesson-1 detail shows the lesson name, the "Курс"
        // text and 0:01:05, and the library row shows its own name with 0:00:30.
        list.performItemClick(null, 1, 1);
        App.idle();
        assertEquals(Arrays.asList("2020-04-21", "1:02:05", "2020-04-20", "0:01:35",
                "      Урок 1", "     Курс", "0:01:05", "      Библиотека", "0:00:30"), App.texts(list));

        // A second tap on the same day folds it again, leaving only the four summary texts.
        list.performItemClick(null, 1, 1);
        App.idle();
        assertEquals(4, App.texts(list).size());
    }

    @Test
    public void secondsFormatAsHoursMinutesSeconds() {
        // 3725 s is 1 h 2 min 5 s. Minutes and seconds always take two digits, while hours take as
        // many as needed, as 36000 s gives 10:00:00.
        assertEquals("1:02:05", CalendarUtil.convertSecondsToHourMinutesSeconds(3725));
        assertEquals("0:00:59", CalendarUtil.convertSecondsToHourMinutesSeconds(59));
        assertEquals("10:00:00", CalendarUtil.convertSecondsToHourMinutesSeconds(36000));
    }

    /**
     * Fetches this user's report row for the lesson and day from the database, sets its seconds
     * and saves it back.
     */
    private static void report(SchemaHelper db, String lesson, String day, int seconds) {
        LessonReport report = db.getLessonReport(db.getConfig().getUserUuid(), lesson, day);
        report.setSeconds(seconds);
        db.save(report);
    }
}
