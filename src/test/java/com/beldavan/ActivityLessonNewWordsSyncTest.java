/*
 * Checks the sync that opening the new-words screen runs against an HTTP server on 127.0.0.1. It
 * covers what the JSON response writes into config, lessons, words and sentences, and how paged
 * responses and failures move the stored change time. It also checks that the time spent on the
 * screen shows in reports. Each test points ActivityLessonNewWords.strURL at a server before
 * launching, and AsyncTasks run inline so the sync has finished when the launch returns.
 */
package com.beldavan;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ListView;
import com.beldavan.data.*;
import com.beldavan.stubs.CourseServer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonNewWordsSyncTest {
    private static final String LESSON_2 = "a3c1e2d0-7f3e-11ea-ab38-2c4d543be9e1";
    private final CourseServer server = new CourseServer(Paths.get("stubs/course.json"));
    private SchemaHelper db;

    @Before
    public void setUp() throws Exception {
        ActivityLessonNewWords.strURL = server.start();
        // Runs AsyncTask work on the calling thread, so asserts after newWords() see the finished
        // sync.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = new SchemaHelper(App.context());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Activity newWords(Activity lessons) {
        return App.section(lessons, R.id.activity_lesson_ll_new_words);
    }

    @Test
    public void newWordsStoresWhatTheServerSends() {
        Config config = db.getConfig();
        // A local rating that the server's value 1 must replace, as asserted below.
        config.setRating(5);
        db.save(config);
        newWords(App.launch());
        config = db.getConfig();
        assertEquals("2020-04-21 09:30:00", config.getLastTimeChange());
        assertEquals(1, config.getRating());
        assertEquals("test", config.getUserName());
        assertEquals("Урок 2", db.getLessonByUuid(LESSON_2).getName());
        assertEquals(5, db.getWordsByLessonUuid(LESSON_2, false).size());
        assertEquals(3, db.getSentencesByLessonUuid(LESSON_2, false).size());
        // The next exchange asks only for changes after the stored time, so a local edit stays.
        db.updateLesson(LESSON_2, "Изменён", "21747fa4-7f13-11ea-ab38-2c4d543be9e1", 2, 2, "");
        newWords(App.launch());
        assertEquals("Изменён", db.getLessonByUuid(LESSON_2).getName());
        assertEquals("2020-04-21 09:30:00", db.getConfig().getLastTimeChange());
    }

    /** Count words of lesson 2, all changed at 2021-01-01 00:00:00. */
    private static String words(int count) {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each entry gets uuid p0, p1, ... and its index as position, so 150 entries give 150
            // distinct words of lesson 2.
            words.append(i == 0 ? "" : ",").append("{\"uuid\": \"p").append(i).append("\", \"lesson_uuid\": \"").append(LESSON_2)
                    .append("\", \"position_number\": ").append(i).append(", \"name_en\": \"w\", \"is_word\": 1, \"date_change\": \"2021-01-01 00:00:00\"}");
        }
        return words.toString();
    }

    @Test
    public void fullPagesAreFollowedByTheNextPage() throws Exception {
        Path file = Files.createTempFile("course", ".json");
        // All 150 words must end up stored, and the change time must move to theirs, however the
        // response is split.
        Files.writeString(file, "{\"lessons\": [], \"words\": [" + words(150) + "]}");
        CourseServer big = new CourseServer(file);
        ActivityLessonNewWords.strURL = big.start();
        try {
            newWords(App.launch());
        } finally {
            big.stop();
        }
        assertEquals(150, db.getWordsByLessonUuid(LESSON_2, false).size());
        assertEquals("2021-01-01 00:00:00", db.getConfig().getLastTimeChange());
    }

    @Test
    public void failedLaterPageKeepsTheOldChangeTime() throws Exception {
        Path file = Files.createTempFile("course", ".json");
        Files.writeString(file, "{\"lessons\": [], \"words\": [" + words(100) + "]}");
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger pages = new AtomicInteger();
        // Serves the whole file whatever the request asks for; from the second request on it
        // answers 500 with no body (length -1).
        failing.createContext("/", exchange -> { // the first page, then an error
            byte[] body = Files.readAllBytes(file);
            if (pages.getAndIncrement() == 0) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        failing.start();
        ActivityLessonNewWords.strURL = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
        try {
            newWords(App.launch());
        } finally {
            failing.stop(0);
        }
        // The 100 words of the first page stay stored, but the change time keeps its starting
        // value 1980-01-01, so the next sync asks again from the start.
        assertEquals(100, db.getWordsByLessonUuid(LESSON_2, false).size());
        assertEquals("1980-01-01 00:00:00", db.getConfig().getLastTimeChange());
    }

    @Test
    public void unreachableServerLeavesDataUnchanged() {
        // Port 1 on the loopback host serves as an address where the connection fails.
        ActivityLessonNewWords.strURL = "http://127.0.0.1:1/sync_android.php";
        newWords(App.launch());
        assertEquals("1980-01-01 00:00:00", db.getConfig().getLastTimeChange());
        // Lesson 2 comes only from the server, so it must still be missing.
        assertNull(db.getLessonByUuid(LESSON_2));
    }

    @Test
    public void newWordsTimeShowsUnderTheLessonInReports() throws Exception {
        Activity lessons = App.launch();
        Activity words = newWords(lessons);
        // Keeps the screen open just over a second, so the reported time cannot read 0:00:00.
        Thread.sleep(1100);
        words.findViewById(R.id.fragment_lesson_new_words_btn_next).performClick();
        ListView list = App.drawer(lessons, R.id.nav_reports).findViewById(R.id.activity_reports_list_view);
        // After the first row is tapped, rows 1 to 4 read the time, the indented lesson and course
        // names, and the same time again.
        list.performItemClick(null, 0, 0);
        App.idle();
        List<String> rows = App.texts(list);
        String time = rows.get(1);
        assertNotEquals("0:00:00", time);
        assertEquals(Arrays.asList(time, "      Урок 1", "     Курс", time), rows.subList(1, 5));
    }
}
