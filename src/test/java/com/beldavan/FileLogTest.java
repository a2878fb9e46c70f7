/*
 * Robolectric test that FileLog sends each message to logcat and also appends it, as a timestamped
 * line with its level, to a file in the JVM temp directory.
 */
package com.beldavan;

import static org.junit.Assert.*;

import com.beldavan.utils.FileLog;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {
    @Test
    public void messagesGoToLogcatAndAreAppendedWithTimeAndLevel() throws Exception {
        // java.io.tmpdir points to a fresh directory only while logging, so the file starts empty
        // and holds just these two lines. The finally block restores the old value even if logging
        // throws.
        String tmp = System.getProperty("java.io.tmpdir");
        File dir = Files.createTempDirectory("log").toFile();
        System.setProperty("java.io.tmpdir", dir.getPath());
        try {
            FileLog.d("first");
            FileLog.d("second");
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
        List<String> lines = Files.readAllLines(new File(dir, FileLog.LOG_FILE_NAME).toPath());
        assertEquals(2, lines.size());
        // Each line is a yyyy-MM-dd HH:mm:ss stamp, then ": d: " for the level, then the message.
        assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: d: first"));
        assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: d: second"));
        // The second call's message is expected at index 1 among the logcat entries under that
        // tag.
        assertEquals("second", ShadowLog.getLogsForTag("etst").get(1).msg);
    }
}
