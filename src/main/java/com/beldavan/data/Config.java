/*
 * Holds one user's settings and progress, plus public constants naming its table and columns. The
 * constructor takes the two flags as ints and turns each into a boolean that is true for any
 * positive value. After construction the object is plain mutable state: each setter changes one
 * field, and nothing in this class stores the values anywhere.
 */
package com.beldavan.data;

public class Config {
    public static final String TABLE_NAME = "configs";
    public static final String USER_UUID = "user_uuid";
    public static final String USER_NAME = "user_name";
    public static final String EMAIL = "email";
    public static final String IS_RANDOM = "is_random";
    public static final String LAST_TIME_EXCHANGE = "last_time_exchange";
    public static final String POINTS = "points";
    public static final String RATING = "rating";
    public static final String COURSE_UUID = "course_uuid";
    public static final String LANGUAGE = "language";
    public static final String RATING_DATE = "rating_date";
    public static final String CURRENT_LESSON_UUID = "current_lesson_uuid";
    public static final String IS_AUTO_VOLUME = "is_auto_volume";

    private String userUuid;
    private String userName;
    private String email;
    private boolean isRandom;
    private String lastTimeChange;
    private long points;
    private long rating;
    private String courseUuid;
    private int language;
    private String ratingDate;
    private String currentLessonUuid;
    private boolean isAutoVolume;

    /**
     * Only isRandom and autoVolume are passed as ints. Every other argument is stored with its
     * declared type, and null strings are kept as null.
     */
    public Config(String userUuid, String userName, String email, int isRandom, String lastTimeChange, long points, long rating, String courseUuid, int language, String ratingDate, String currentLessonUuid, int autoVolume) {
        this.userUuid = userUuid;
        this.userName = userName;
        this.email = email;
        // Any positive int counts as true, so 1 and 2 both give true, while 0 and -1 give false.
        this.isRandom = isRandom > 0;
        this.lastTimeChange = lastTimeChange;
        this.points = points;
        this.rating = rating;
        this.courseUuid = courseUuid;
        this.language = language;
        this.ratingDate = ratingDate;
        this.currentLessonUuid = currentLessonUuid;
        // Follows the same rule as isRandom: autoVolume 0 gives false and 1 gives true.
        this.isAutoVolume = autoVolume > 0;
    }

    public boolean isRandom() {
        return isRandom;
    }

    public void setRandom(boolean random) {
        isRandom = random;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getLastTimeChange() {
        return lastTimeChange;
    }

    public void setLastTimeChange(String lastTimeChange) {
        this.lastTimeChange = lastTimeChange;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public long getRating() {
        return rating;
    }

    public void setRating(long rating) {
        this.rating = rating;
    }

    public String getCourseUuid() {
        // A null course UUID is returned as an empty string, so callers can compare or concatenate
        // it without a null check. setCourseUuid still stores null as given, so only this getter
        // hides it.
        return courseUuid == null ? "" : courseUuid;
    }

    public void setCourseUuid(String courseUuid) {
        this.courseUuid = courseUuid;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getLanguage() {
        return language;
    }

    public String getRatingDate() {
        return ratingDate;
    }

    public void setRatingDate(String ratingDate) {
        this.ratingDate = ratingDate;
    }

    public String getCurrentLessonUuid() {
        return currentLessonUuid;
    }

    public void setCurrentLessonUuid(String currentLessonUuid) {
        this.currentLessonUuid = currentLessonUuid;
    }

    public void setAutoVolume(boolean autoVolume) {
        isAutoVolume = autoVolume;
    }

    public boolean isAutoVolume() {
        return isAutoVolume;
    }
}
