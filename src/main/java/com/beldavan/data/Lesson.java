/*
 * Holds one lesson's fields, plus constants naming its table and columns. Every field is set once
 * in the constructor, except the photo UUID, which has a setter.
 */
package com.beldavan.data;

public class Lesson {
    public static final String TABLE_NAME = "lessons";
    public static final String UUID = "uuid";
    public static final String NAME = "name";
    public static final String PARENT_UUID = "parent_uuid";
    public static final String POSITION_NUMBER = "position_number";
    public static final String LEVEL = "level";
    public static final String WORK_DATE = "work_date";
    public static final String DATE_CHANGE = "date_change";
    public static final String IS_DONE = "is_done";
    public static final String PERCENT = "percent";

    private String uuid;
    private String name;
    private String workDate;
    /**
     * Kept as the int passed in, not converted to a boolean the way Config converts its flags.
     */
    private int isDone;
    private String photoUuid;
    private int level;
    private int positionNumber;
    private String parentUuid;
    private int percent;

    /**
     * Arguments come in the order uuid, name, parentUuid, positionNumber, level, workDate,
     * percent, isDone, which differs from the field order. Several of them are adjacent ints, so a
     * call with swapped arguments still compiles.
     */
    public Lesson(String uuid, String name, String parentUuid, int positionNumber, int level, String workDate, int percent, int isDone) {
        this.uuid = uuid;
        this.name = name;
        this.workDate = workDate;
        this.isDone = isDone;
        this.parentUuid = parentUuid;
        this.positionNumber = positionNumber;
        this.level = level;
        this.percent = percent;
        // The photo UUID is not a constructor argument. It starts as an empty string rather than
        // null, and only setPhotoUuid changes it.
        this.photoUuid = "";
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public String getWorkDate() {
        return workDate;
    }

    public void setPhotoUuid(String photoUuid) {
        this.photoUuid = photoUuid;
    }

    public String getPhotoUuid() {
        return photoUuid;
    }

    public String getParentUuid() {
        return parentUuid;
    }

    public int getIsDone() {
        return isDone;
    }

    public int getPositionNumber() {
        return positionNumber;
    }
}
