/*
 * Robolectric tests for SchemaHelper on the seeded database. They cover which lessons of a course
 * are listed, the defaults of the first config, and that saving any record type replaces the row
 * with the same key. They also cover how reports are summed by day and detailed for one day,
 * whole-word sentence lookup, and library and learned words. Helpers read columns back through raw
 * SQL so that rows can be counted directly.
 */
package com.beldavan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SchemaHelperTest {
    private static final String COURSE = "21747fa4-7f13-11ea-ab38-2c4d543be9e1";
    private static final String LESSON_1 = "91b525b6-7f3e-11ea-ab38-2c4d543be9e1";
    /**
     * Robolectric gives each test a fresh application, so each test starts from the seeded course,
     * its lesson 1 and the ten library words.
     */
    private final SchemaHelper db = new SchemaHelper(RuntimeEnvironment.getApplication());

    @Test
    public void lessonsUpToCurrentPositionPlusOneInProgress() {
        // L2 and L3 are added to COURSE, and C2-1 to another course. With lesson 1 not yet
        // started, only "Урок 1" is listed. After its is_done becomes 1, "Урок 2" joins the list
        // but "Урок 3" does not.
        db.updateLesson("L2", "Урок 2", COURSE, 2, 2, COURSE);
        db.updateLesson("L3", "Урок 3", COURSE, 2, 3, COURSE);
        db.updateLesson("C2-1", "Other 1", "C2", 2, 1, "C2");
        assertEquals(Arrays.asList("Урок 1"), lessonNames());

        UserLesson state = db.getUserLesson(LESSON_1, db.getConfig().getUserUuid());
        state.setIsDone(1);
        db.save(state);
        assertEquals(Arrays.asList("Урок 1", "Урок 2"), lessonNames());
    }

    @Test
    public void firstConfigHasDefaultsAndIsKept() {
        Config config = db.getConfig();
        assertEquals(COURSE, config.getCourseUuid());
        assertEquals("1980-01-01 00:00:00", config.getLastTimeChange());
        assertEquals(1, config.getRating());
        assertEquals("1980-01-01", config.getRatingDate());
        assertEquals(0, config.getPoints());
        assertEquals(config.getUserUuid(), db.getConfig().getUserUuid());
        // count() returns the row count and the column's max. "1 <uuid>" therefore shows that two
        // getConfig calls left a single row with the same user.
        assertEquals("1 " + config.getUserUuid(), count("user_uuid FROM configs"));
    }

    @Test
    public void upsertsKeepOneRowPerKey() {
        Config config = db.getConfig();
        String user = config.getUserUuid();
        // Each pass saves every record type again under the same keys, with i as the changed
        // value. After two passes, each key must still have one row holding the second value.
        for (int i = 1; i <= 2; i++) {
            config.setPoints(i);
            db.save(config);
            db.save(new Word("w", LESSON_1, 1, "go" + i, "идти", "", "", 1, 0, 0, ""));
            db.updateLesson("L2", "Урок " + i, COURSE, 2, 2, COURSE);
            db.save(new UserLesson(LESSON_1, user, 1, 1, 1, 1, "", i));
            db.save(new LessonReport(LESSON_1, "", "", user, "2020-04-20", i));
        }
        assertEquals("1 2", count("points FROM configs"));
        assertEquals("1 go2", count("name_en FROM words WHERE uuid = 'w'"));
        assertEquals("1 Урок 2", count("name FROM lessons WHERE uuid = 'L2'"));
        assertEquals("1 2", count("is_done FROM user_lessons"));
        assertEquals("1 2", count("seconds FROM lesson_reports"));
    }

    @Test
    public void reportsSumDaysNewestFirstDetailingTheSelectedDay() {
        String user = db.getConfig().getUserUuid();
        db.save(new LessonReport(LESSON_1, "", "", user, "2020-04-20", 60));
        db.save(new LessonReport("Библиотека", "", "", user, "2020-04-20", 5));
        db.save(new LessonReport(LESSON_1, "", "", user, "2020-04-21", 7));
        // Another user's row on April 22 must not appear in either result.
        db.save(new LessonReport(LESSON_1, "", "", "someone else", "2020-04-22", 9));

        // Without a selected day, only this user's per-day totals come back: April 21 with 7 s and
        // April 20 with 60 + 5 = 65 s, each with an empty lesson name. Given a report that carries
        // a day, that day's per-lesson rows follow the totals, named from the lessons table.
        // "Библиотека" matches no lesson uuid, so its name is null.
        assertEquals(Arrays.asList("2020-04-21 7 ", "2020-04-20 65 "), rows(db.getReports(null)));
        assertEquals(Arrays.asList("2020-04-21 7 ", "2020-04-20 65 ", "2020-04-20 60 Урок 1", "2020-04-20 5 null"),
                rows(db.getReports(new LessonReport("", "", "", "", "2020-04-20", 0))));
    }

    @Test
    public void sentenceIsFoundByWholeWord() {
        // These rows differ from the lookup words built by word() only in the argument set to 0
        // instead of 1.
        sentence("s1", "They run home now.");
        sentence("s2", "I like to swim.");
        sentence("s3", "Read this book.");
        sentence("s4", "We sing, they dance.");
        // The test expects a case-insensitive match ("read" finds "Read this book."), a phrase
        // match for "to swim", and no match for "sing" when a comma follows it. A null word must
        // give null.
        assertEquals("s1", db.getSentenceByWord(word("run")).getUuid());
        assertEquals("s2", db.getSentenceByWord(word("to swim")).getUuid());
        assertEquals("s3", db.getSentenceByWord(word("read")).getUuid());
        assertNull(db.getSentenceByWord(word("sing")));
        assertNull(db.getSentenceByWord(null));
    }

    @Test
    public void libraryAndLearnedWordsAreRead() {
        // Marks "be" done directly in SQL. The library must still list all ten words, with "be"
        // first, and only "be" must count as learned.
        db.getWritableDatabase().execSQL("UPDATE words SET is_done = 1 WHERE name_en = 'be'");
        List<Word> library = db.getWordsInLibrary(db.getConfig().getUserUuid(), false, false);
        assertEquals(10, library.size());
        assertEquals("be", library.get(0).getNameEn());
        List<Word> learned = db.getLearnedWords();
        assertEquals(1, learned.size());
        assertEquals("be", learned.get(0).getNameEn());
    }

    private List<String> lessonNames() {
        return db.getLessons(COURSE).stream().map(Lesson::getName).collect(Collectors.toList());
    }

    /**
     * Formats each report as day, seconds and lesson name separated by spaces, so an empty name
     * leaves a trailing space.
     */
    private static List<String> rows(List<LessonReport> reports) {
        return reports.stream().map(r -> r.getWorkDate() + " " + r.getSeconds() + " " + r.getLessonName())
                .collect(Collectors.toList());
    }

    private String count(String columnFromTable) {
        // Rewrites "col FROM table ..." into "SELECT COUNT(*) || ' ' || MAX(col) FROM table ...".
        // For example, "points FROM configs" gives "1 2" for one row whose points are 2. Only the
        // first " FROM" is rewritten.
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT COUNT(*) || ' ' || MAX(" + columnFromTable.replaceFirst(" FROM", ") FROM"), null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private void sentence(String uuid, String text) {
        db.save(new Word(uuid, LESSON_1, 1, text, "", "", "", 0, 0, 0, ""));
    }

    private static Word word(String nameEn) {
        return new Word("x", LESSON_1, 1, nameEn, "", "", "", 1, 0, 0, "");
    }
}
