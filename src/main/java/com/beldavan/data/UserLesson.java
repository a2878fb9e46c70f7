/*
 * Holds one user's progress on one lesson: four int flags for new words, listening, reading and
 * writing, an overall done flag, and a work date. Constants name the table and its columns. The
 * flags stay ints as passed in, and each flag and the work date has a setter, while both UUIDs are
 * fixed at construction.
 */
package com.beldavan.data;

public class UserLesson {
    public static final String TABLE_NAME = "user_lessons";
    public static final String USER_UUID = "user_uuid";
    public static final String LESSON_UUID = "lesson_uuid";
    public static final String IS_DONE = "is_done";
    public static final String WORK_DATE = "work_date";
    public static final String DATE_CHANGE = "date_change";
    public static final String IS_NEW_WORDS = "is_new_words";
    public static final String IS_LISTENING = "is_listening";
    public static final String IS_READING = "is_reading";
    public static final String IS_WRITING = "is_writing";

    private String lessonUuid;
    private String userUuid;
    private String workDate;
    private int isDone;
    private int isNewWords;
    private int isListening;
    private int isReading;
    private int isWriting;

    /**
     * Arguments come in the order lessonUuid, userUuid, the four section flags, workDate, then
     * isDone. The two UUIDs are both Strings and the five flags are all ints, so swapped arguments
     * still compile.
     */
    public UserLesson(String lessonUuid, String userUuid, int isNewWords, int isListening, int isReading, int isWriting, String workDate, int isDone) {
        this.lessonUuid = lessonUuid;
        this.userUuid = userUuid;
        this.workDate = workDate;
        this.isNewWords = isNewWords;
        this.isListening = isListening;
        this.isReading = isReading;
        this.isWriting = isWriting;
        this.isDone = isDone;
    }

    public void setWorkDate(String workDate) {
        this.workDate = workDate;
    }

    public String getLessonUuid() {
        return lessonUuid;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public String getWorkDate() {
        return workDate;
    }

    public int getIsNewWords() {
        return isNewWords;
    }

    public int getIsListening() {
        return isListening;
    }

    public int getIsReading() {
        return isReading;
    }

    public void setIsNewWords(int isNewWords) {
        this.isNewWords = isNewWords;
    }

    public void setIsListening(int isListening) {
        this.isListening = isListening;
    }

    public void setIsReading(int isReading) {
        this.isReading = isReading;
    }

    public int getIsWriting() {
        return isWriting;
    }

    public void setIsWriting(int isWriting) {
        this.isWriting = isWriting;
    }

    public int getIsDone() {
        return isDone;
    }

    /**
     * isDone is set on its own, and nothing in this class derives it from the four section flags.
     */
    public void setIsDone(int isDone) {
        this.isDone = isDone;
    }
}
