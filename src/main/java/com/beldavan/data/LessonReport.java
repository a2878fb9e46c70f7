/*
 * Records how many seconds a user spent on one lesson for a given work date, together with the
 * lesson's name and its parent's name. Constants name the table and its columns.
 */
package com.beldavan.data;

public class LessonReport {
    public static final String TABLE_NAME = "lesson_reports";
    public static final String LESSON_UUID = "lesson_uuid";
    public static final String USER_UUID = "user_uuid";
    public static final String WORK_DATE = "work_date";
    public static final String SECONDS = "seconds";

    private String lessonUuid;
    private String userUuid;
    private String workDate;
    private int seconds;
    /**
     * lessonName and lessonParentName have no matching column constants in this class.
     */
    private String lessonName;
    private String lessonParentName;

    public LessonReport(String lessonUuid, String lessonName, String lessonParentName, String userUuid, String workDate, int seconds) {
        this.lessonUuid = lessonUuid;
        this.userUuid = userUuid;
        this.workDate = workDate;
        this.seconds = seconds;
        this.lessonName = lessonName;
        this.lessonParentName = lessonParentName;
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

    public int getSeconds() {
        return seconds;
    }

    /**
     * seconds is the only field that can change after construction. The setter overwrites the
     * value rather than adding to it, so a caller that accumulates time must add to getSeconds
     * itself.
     */
    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public String getLessonName() {
        return lessonName;
    }

    public String getLessonParentName() {
        return lessonParentName;
    }
}
