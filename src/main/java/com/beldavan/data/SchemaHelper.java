/*
 * Keeps a local SQLite store for a vocabulary course: a tree of lessons with their words and
 * example sentences, a settings row per user, per-user lesson progress, and study seconds per day.
 * The schema and a small seed of one course, one lesson and ten words are written when the
 * database file is first created. Later calls reassign the shared db handle from the helper and
 * read or write rows with Cursor and ContentValues. Most saves are upserts that look for a
 * matching row first and then update or insert. getConfig sits underneath most reads: it creates
 * the settings row on first use, and the lesson, report and progress queries filter on its user
 * uuid.
 */
package com.beldavan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.beldavan.utils.FileLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wraps SQLiteOpenHelper around the words database and shares one db field, which most methods
 * reassign from getWritableDatabase before querying.
 */
public class SchemaHelper extends SQLiteOpenHelper {
    private Context context;

    private static final String DATABASE_NAME = "words_3000_data.db";
    /**
     * With version 1, existing files never reach onUpgrade; raising this sends existing files to
     * onUpgrade, which accepts only an old version of 0.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Field initializers run after the superclass constructor returns, so the helper is already
     * configured and this opens the database during construction, running onCreate on first
     * install; reset relies on whatever handle this field holds when it is called.
     */
    private SQLiteDatabase db = this.getReadableDatabase();

    /**
     * A null CursorFactory makes SQLite use its default cursors; the context is kept in the field
     * above.
     */
    public SchemaHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    /**
     * Runs only when the database file does not exist yet, inside the helper's own setup, building
     * six tables and seeding lessons and words before any method here can read them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // lessons is a two-level tree: level 1 rows are courses with an empty parent_uuid, level 2
        // rows are lessons whose parent_uuid is a course uuid, which is the shape getCourses and
        // getLessons filter on.
        db.execSQL("CREATE TABLE lessons (uuid TEXT,name TEXT,position_number INTEGER,level INTEGER,parent_uuid TEXT)");
        // Each unique index is created before its table's seed rows, so a repeated uuid in the
        // seed is rejected rather than stored twice.
        db.execSQL("CREATE UNIQUE INDEX idx_lessons_uuid ON lessons (uuid);");

        // Any exception from the lesson seed is swallowed, so the remaining tables are still
        // created if these inserts fail.
        try {
            db.execSQL("INSERT INTO lessons(uuid,name,position_number,level,parent_uuid) " +
                    "VALUES ('21747fa4-7f13-11ea-ab38-2c4d543be9e1', 'Курс', 1, 1, '');");

            db.execSQL("INSERT INTO lessons(uuid,name,position_number,level,parent_uuid) " +
                    "VALUES ('91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 'Урок 1', 1, 2, '21747fa4-7f13-11ea-ab38-2c4d543be9e1');");
        } catch (Exception ignored) {
        }


        // The seeded word rows set only some columns; transcription, is_in_library and is_done
        // stay NULL until save(Word) writes them or reset sets is_done to 0.
        db.execSQL("CREATE TABLE words (uuid TEXT,lesson_uuid TEXT,position_number INTEGER,is_word INTEGER,is_in_library INTEGER,is_done INTEGER,transcription TEXT,name_en TEXT,name_ru TEXT,sentence_ru TEXT,sentence_en TEXT)");
        db.execSQL("CREATE UNIQUE INDEX idx_words_uuid ON words (uuid);");

        // All ten seed words belong to the seeded lesson uuid, carry is_word 1 and positions 1 to
        // 10, so they show up in getWordsByLessonUuid in that order.
        try {
            db.execSQL("INSERT INTO words(uuid,lesson_uuid,position_number,is_word,name_en,name_ru,sentence_en,sentence_ru) " +
                    "VALUES ('91b525b7-7f3e-11ea-ab38-2c4d543be9e1', '91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 1, 1, 'be', 'быть', 'My brother is at school now.', 'Мой брат сейчас в школе.');");

            db.execSQL("INSERT INTO words(uuid,lesson_uuid,position_number,is_word,name_en,name_ru,sentence_en,sentence_ru) " +
                    "VALUES ('91b525b8-7f3e-11ea-ab38-2c4d543be9e1', '91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 2, 1, 'and', 'и', 'Six and four is ten.', 'Шесть и четыре — десять.');");

            db.execSQL("INSERT INTO words(uuid,lesson_uuid,position_number,is_word,name_en,name_ru,sentence_en,sentence_ru) " +
                    "VALUES ('91b525b9-7f3e-11ea-ab38-2c4d543be9e1', '91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 3, 1, 'I', 'я', 'I know her from school.', 'Я знаю её со школы.');");

            db.execSQL("INSERT INTO words(uuid,lesson_uuid,position_number,is_word,name_en,name_ru,sentence_en,sentence_ru) " +
                    "VALUES ('91b525ba-7f3e-11ea-ab38-2c4d543be9e1', '91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 4, 1, 'have', 'иметь', 'April has 30 days.', 'В апреле 30 дней.');");

            db.execSQL("INSERT INTO words(uuid,lesson_uuid,position_number,is_word,name_en,name_ru,sentence_en,sentence_ru) " +
                    "VALUES ('91b525bb-7f3e-11ea-ab38-2c4d543be9e1', '91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 5, 1, 'he', 'он', 'He was rich.', 'Он был богат.');");

            db.execSQL("INSERT INTO words(uuid,lesson_uuid,position_number,is_word,name_en,name_ru,sentence_en,sentence_ru) " +
                    "VALUES ('91b525bc-7f3e-11ea-ab38-2c4d543be9e1', '91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 6, 1, 'that', 'что', 'She knew that he was there.', 'Она знала, что он был там.');");

            db.execSQL("INSERT INTO words(uuid,lesson_uuid,position_number,is_word,name_en,name_ru,sentence_en,sentence_ru) " +
                    "VALUES ('91b525bd-7f3e-11ea-ab38-2c4d543be9e1', '91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 7, 1, 'you', 'ты, вы', 'Only you can make this decision.', 'Только ты можешь принять это решение.');");

            db.execSQL("INSERT INTO words(uuid,lesson_uuid,position_number,is_word,name_en,name_ru,sentence_en,sentence_ru) " +
                    "VALUES ('91b525be-7f3e-11ea-ab38-2c4d543be9e1', '91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 8, 1, 'not', 'не, нет', 'I prefer not to smoke.', 'Я предпочитаю не курить.');");

            db.execSQL("INSERT INTO words(uuid,lesson_uuid,position_number,is_word,name_en,name_ru,sentence_en,sentence_ru) " +
                    "VALUES ('91b525bf-7f3e-11ea-ab38-2c4d543be9e1', '91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 9, 1, 'his', 'его', 'His nose is very long.', 'У него очень длинный нос.');");

            db.execSQL("INSERT INTO words(uuid,lesson_uuid,position_number,is_word,name_en,name_ru,sentence_en,sentence_ru) " +
                    "VALUES ('91b525c0-7f3e-11ea-ab38-2c4d543be9e1', '91b525b6-7f3e-11ea-ab38-2c4d543be9e1', 10, 1, 'say', 'говорить, сказать', 'How do you say your last name?', 'Как, вы сказали, ваша фамилия?');");

        } catch (Exception ex) {
            // Unlike the lesson seed, a failure in the word seed is written to the file log before
            // table creation continues.
            FileLog.e(ex.getMessage());
        }

        // configs has no key or unique index; getConfig treats its first row as the current user,
        // and save(Config) matches rows by user_uuid.
        db.execSQL("CREATE TABLE configs (user_uuid TEXT,user_name TEXT,is_random BOOLEAN,last_time_exchange TEXT,points INTEGER,rating INTEGER,language INTEGER,course_uuid TEXT,rating_date TEXT,current_lesson_uuid TEXT,is_auto_volume BOOLEAN,email TEXT)");
        // user_lessons holds four step flags plus a done flag per lesson and user; addChildLessons
        // turns the step flags into a percent.
        db.execSQL("CREATE TABLE user_lessons (lesson_uuid TEXT,user_uuid TEXT,work_date TEXT,is_listening INTEGER,is_reading INTEGER,is_writing INTEGER,is_done INTEGER,is_new_words INTEGER)");
        // lesson_reports holds study seconds per lesson, user and work_date; getReports sums them
        // per day.
        db.execSQL("CREATE TABLE lesson_reports (lesson_uuid TEXT,user_uuid TEXT,work_date TEXT,seconds INTEGER)");
        db.execSQL("CREATE TABLE user_words (user_uuid TEXT,word_uuid TEXT)");
    }

    /**
     * Only a stored version of 0 passes; every other old version throws IllegalStateException, so
     * raising DATABASE_VERSION needs a case for the previous version here or opening an existing
     * database fails.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("etta", "Upgrading database from version " +
                oldVersion + " to " + newVersion + ",  which will destroy all old data");
        switch (oldVersion) {
            case 0:
                break;
            default:
                throw new IllegalStateException(
                        "onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    /**
     * Lists the level-2 lessons under parent_uuid that the user has reached: those up to the
     * current lesson's position, plus the next one once the current lesson is done. The user uuid
     * from getConfig sits in the join's ON clause, so lessons without a progress row for this user
     * still appear with a NULL is_done, and percent is fixed at 0.
     */
    public List<Lesson> getLessons(String parent_uuid) {
        Config config = this.getConfig();
        Lesson lesson = this.getCurrentLesson();

        // Defaults to 1 when getCurrentLesson finds no row, so only the first lesson is listed.
        int position = 1;
        if (lesson != null) {
            position = lesson.getPositionNumber();

            // Example: a current lesson at position 3 with is_done 1 gives 4, so lessons numbered
            // 1 to 4 are listed; if it is not done, only 1 to 3 are.
            if (lesson.getIsDone() == 1) {
                position++;
            }
        }

        final List<Lesson> list = new ArrayList<Lesson>();

        db = this.getWritableDatabase();
        // position is an int computed above, so concatenating it adds only digits; the uuids go in
        // as bind arguments and are compared with LIKE, where % and _ act as wildcards.
        final String query = "SELECT lessons.uuid AS uuid, lessons.name AS name, lessons.parent_uuid AS parent_uuid, lessons.position_number AS position_number, lessons.level AS level, '' AS work_date, user_lessons.is_done AS is_done, 0 AS percent FROM lessons LEFT JOIN user_lessons ON user_lessons.lesson_uuid = lessons.uuid AND user_lessons.user_uuid like ? WHERE lessons.level=2 AND lessons.position_number <= " + position + " AND lessons.parent_uuid LIKE ? ORDER BY lessons.position_number";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(config.getUserUuid()), String.valueOf(parent_uuid)});
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(getLessonObject(cursor));
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Appends every lesson whose parent is parent_uuid to the caller's list, in position order and
     * with no unlock limit, carrying this user's work date, done flag and progress percent, and
     * sets each lesson's photo uuid to the uuid of its first word by position.
     */
    public void addChildLessons(final List<Lesson> parent, String parent_uuid) {
        Config config = this.getConfig();


        db = this.getWritableDatabase();
        // percent is the four step flags summed, times 100, over 4 in integer math: new words,
        // listening and reading done but not writing gives 3*100/4 = 75. A lesson with no progress
        // row for this user has NULL flags, so the sum is NULL.
        final String query = "SELECT lessons.uuid AS uuid, lessons.name AS name, lessons.parent_uuid AS parent_uuid, lessons.position_number AS position_number, lessons.level AS level, user_lessons.work_date AS work_date, user_lessons.is_done AS is_done, (user_lessons.is_new_words+user_lessons.is_listening+user_lessons.is_reading+user_lessons.is_writing)*100/4 AS percent FROM lessons LEFT JOIN user_lessons ON user_lessons.lesson_uuid = lessons.uuid AND user_lessons.user_uuid like ? WHERE lessons.parent_uuid like ? ORDER BY lessons.position_number";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(config.getUserUuid()), String.valueOf(parent_uuid)});
        Lesson lesson;

        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                lesson = getLessonObject(cursor);

                // Runs one more word query per lesson while the lesson cursor is still open; a
                // lesson with no vocabulary rows gets no photo uuid set here.
                List<Word> words = this.getWordsByLessonUuid(lesson.getUuid(), false);
                if (words.size() > 0) {
                    lesson.setPhotoUuid(words.get(0).getUuid());
                }

                parent.add(lesson);
            }

            cursor.close();
        }
    }

    /**
     * Reads columns by name, so every query that feeds it must alias uuid, name, parent_uuid,
     * position_number, level, work_date, percent and is_done; if any lookup throws, the trace is
     * printed and null is returned, and callers add that null to their lists as is.
     */
    private Lesson getLessonObject(Cursor cursor) {
        try {
            return new Lesson(
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("parent_uuid")),
                    cursor.getInt(cursor.getColumnIndex("position_number")),
                    cursor.getInt(cursor.getColumnIndex("level")),
                    cursor.getString(cursor.getColumnIndex("work_date")),
                    cursor.getInt(cursor.getColumnIndex("percent")),
                    cursor.getInt(cursor.getColumnIndex("is_done"))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Upserts a lesson row keyed by uuid: an existing row is updated in place, otherwise a new one
     * is inserted. Checking first keeps the unique index on uuid from rejecting a second insert
     * for the same lesson.
     */
    public void updateLesson(String uuid, String name, String parentUuid, int level, int position, String courseUuid) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("name", name);
        values.put("parent_uuid", parentUuid);
        values.put("position_number", position);
        values.put("level", level);

        String atWhere = "uuid like ?";
        String[] atWhereArgs = new String[]{uuid};

        db = this.getWritableDatabase();
        final Cursor cursor = db.query("lessons", new String[]{"uuid"}, atWhere, atWhereArgs, null, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                db.update("lessons", values, atWhere, atWhereArgs);
            } else {
                db.insert("lessons", "uuid", values);
            }

            cursor.close();
        }
    }


    /**
     * Loads the lesson named in the settings row. When none is stored it falls back to the seeded
     * lesson uuid and saves that choice before querying, so later calls see the same lesson.
     */
    public Lesson getCurrentLesson() {
        Lesson lesson = null;
        Config config = this.getConfig();

        String lessonUuid = config.getCurrentLessonUuid();
        if (lessonUuid == null || lessonUuid.isEmpty()) {
            lessonUuid = "91b525b6-7f3e-11ea-ab38-2c4d543be9e1";
            config.setCurrentLessonUuid(lessonUuid);
            this.save(config);
        }

        db = this.getWritableDatabase();
        // The join to user_lessons has no user filter, so one lesson can yield several rows; the
        // loop below keeps the last one read, and percent is always 0.
        final String query = "SELECT lessons.uuid AS uuid, lessons.name AS name, lessons.parent_uuid AS parent_uuid, lessons.position_number AS position_number, lessons.level AS level, user_lessons.work_date AS work_date, user_lessons.is_done AS is_done, 0 AS percent FROM lessons LEFT JOIN user_lessons ON user_lessons.lesson_uuid = lessons.uuid WHERE lessons.uuid like ? ORDER BY lessons.position_number";
        Cursor cursor = db.rawQuery(query, new String[]{lessonUuid});
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // If the uuid matches no lesson, lesson stays null and is returned as such.
                lesson = getLessonObject(cursor);
            }

            cursor.close();
        }

        return lesson;
    }

    /**
     * Same lookup as getCurrentLesson for any uuid, without touching settings; returns null when
     * nothing matches, and keeps the last row read when several progress rows join.
     */
    public Lesson getLessonByUuid(String uuid) {
        Lesson lesson = null;
        db = this.getWritableDatabase();
        final String query = "SELECT lessons.uuid AS uuid, lessons.name AS name, lessons.parent_uuid AS parent_uuid, lessons.position_number AS position_number, lessons.level AS level, user_lessons.work_date AS work_date, user_lessons.is_done AS is_done, 0 AS percent FROM lessons LEFT JOIN user_lessons ON user_lessons.lesson_uuid = lessons.uuid WHERE lessons.uuid like ? ORDER BY lessons.position_number";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(uuid)});
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                lesson = getLessonObject(cursor);
            }

            cursor.close();
        }

        return lesson;
    }

    /**
     * Matches position_number across every level, so a course and a lesson sharing a number both
     * qualify, as the seeded course and lesson do at 1. They tie on the ORDER BY, so which one is
     * read last and returned is not fixed by the query.
     */
    public Lesson getLessonByPositionNumber(int number) {
        Lesson lesson = null;
        db = this.getWritableDatabase();
        // number is an int, so concatenating it adds only digits and possibly a minus sign.
        final String query = "SELECT lessons.uuid AS uuid, lessons.name AS name, lessons.parent_uuid AS parent_uuid, lessons.position_number AS position_number, lessons.level AS level, user_lessons.work_date AS work_date, user_lessons.is_done AS is_done, 0 AS percent FROM lessons LEFT JOIN user_lessons ON user_lessons.lesson_uuid = lessons.uuid WHERE lessons.position_number = " + number + " ORDER BY lessons.position_number";
        Cursor cursor = db.rawQuery(query, new String[]{});
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                lesson = getLessonObject(cursor);
            }

            cursor.close();
        }

        return lesson;
    }

    /**
     * Upserts a word keyed by uuid, writing every column including transcription and the three
     * flags; the existence check keeps the unique index on uuid from rejecting a duplicate insert.
     */
    public void save(Word word) {
        ContentValues values = new ContentValues();
        values.put("uuid", word.getUuid());
        values.put("lesson_uuid", word.getLessonUuid());
        values.put("position_number", word.getPositionNumber());
        values.put("name_en", word.getNameEn());
        values.put("transcription", word.getTranscription());
        values.put("name_ru", word.getNameRu());
        values.put("sentence_en", word.getSentenceEn());
        values.put("sentence_ru", word.getSentenceRu());
        values.put("is_word", word.getIsWord());
        values.put("is_in_library", word.getIsInLibrary());
        values.put("is_done", word.getIsDone());

        String atWhere = "uuid like ?";
        String[] atWhereArgs = new String[]{word.getUuid()};

        db = this.getWritableDatabase();
        final Cursor cursor = db.query("words", new String[]{"uuid"}, atWhere, atWhereArgs, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("words", values, atWhere, atWhereArgs);
            } else {
                db.insert("words", "uuid", values);
            }

            cursor.close();
        }
    }

    /**
     * Returns the vocabulary rows (is_word=1) of one lesson, in position order or shuffled by
     * SQLite's RANDOM() when random is true.
     */
    public List<Word> getWordsByLessonUuid(String uuid, boolean random) {
        final List<Word> list = new ArrayList<Word>();

        db = this.getWritableDatabase();
        Cursor cursor;
        if (random) {
            // For that one lesson uuid an empty order string is passed; SQLiteDatabase.query then
            // emits no ORDER BY, so its rows come back in SQLite's own order rather than shuffled.
            String orderByRandomization = uuid.equals("877654c9-1662-11e9-ab09-2c4d543be9e1") ? "" : "RANDOM()";

            cursor = db.query("words", this.getWordColumns(), "lesson_uuid like ? AND is_word=1", new String[]{uuid}, null, null, orderByRandomization);
        } else {
            cursor = db.query("words", this.getWordColumns(), "lesson_uuid like ? AND is_word=1", new String[]{uuid}, null, null, "position_number");
        }
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(getWordObject(cursor));
            }

            cursor.close();
        }

        return list;
    }

    /**
     * Projection shared by every word query on the words table; getWordObject looks columns up by
     * name, so the order here need not match the Word constructor.
     */
    private String[] getWordColumns() {
        return new String[]{
                "uuid",
                "lesson_uuid",
                "position_number",
                "name_en",
                "transcription",
                "name_ru",
                "sentence_ru",
                "sentence_en",
                "is_word",
                "is_in_library",
                "is_done"
        };
    }

    /**
     * Builds a Word from the current row; the constructor takes sentence_en before sentence_ru and
     * transcription last. Any lookup failure prints the trace and yields null.
     */
    private Word getWordObject(Cursor cursor) {
        try {
            return new Word(
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("lesson_uuid")),
                    cursor.getInt(cursor.getColumnIndex("position_number")),
                    cursor.getString(cursor.getColumnIndex("name_en")),
                    cursor.getString(cursor.getColumnIndex("name_ru")),
                    cursor.getString(cursor.getColumnIndex("sentence_en")),
                    cursor.getString(cursor.getColumnIndex("sentence_ru")),
                    cursor.getInt(cursor.getColumnIndex("is_word")),
                    cursor.getInt(cursor.getColumnIndex("is_in_library")),
                    cursor.getInt(cursor.getColumnIndex("is_done")),
                    cursor.getString(cursor.getColumnIndex("transcription"))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The select list for getConfig; each name here must also be read in getConfigObject or the
     * lookup there fails.
     */
    private String[] getConfigColumns() {
        return new String[]{
                "user_uuid",
                "user_name",
                "email",
                "is_random",
                "points",
                "rating",
                "last_time_exchange",
                "course_uuid",
                "rating_date",
                "language",
                "is_auto_volume",
                "current_lesson_uuid"
        };
    }

    /**
     * is_random and is_auto_volume are read with getInt because ContentValues.put with a Boolean
     * stores them as 1 or 0.
     */
    private Config getConfigObject(Cursor cursor) {
        try {
            return new Config(
                    cursor.getString(cursor.getColumnIndex("user_uuid")),
                    cursor.getString(cursor.getColumnIndex("user_name")),
                    cursor.getString(cursor.getColumnIndex("email")),
                    cursor.getInt(cursor.getColumnIndex("is_random")),
                    cursor.getString(cursor.getColumnIndex("last_time_exchange")),
                    cursor.getInt(cursor.getColumnIndex("points")),
                    cursor.getInt(cursor.getColumnIndex("rating")),
                    cursor.getString(cursor.getColumnIndex("course_uuid")),
                    cursor.getInt(cursor.getColumnIndex("language")),
                    cursor.getString(cursor.getColumnIndex("rating_date")),
                    cursor.getString(cursor.getColumnIndex("current_lesson_uuid")),
                    cursor.getInt(cursor.getColumnIndex("is_auto_volume"))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first configs row as the current user's settings. When the table is empty it
     * inserts a default row with a fresh random user uuid and calls itself again to read it back,
     * so the first call both creates and returns the user.
     */
    public Config getConfig() {
        Config object = null;

        db = this.getWritableDatabase();
        // An empty selection means no WHERE clause, so all rows are read and only the first is
        // used.
        final Cursor cursor = db.query("configs", this.getConfigColumns(), "", new String[]{}, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("last_time_exchange", "1980-01-01 00:00:00");
                values.put("user_uuid", UUID.randomUUID().toString());
                values.put("user_name", "");
                values.put("course_uuid", "");
                values.put("is_random", false);
                values.put("points", 0);
                values.put("rating", 1);
                values.put("rating_date", "1980-01-01");
                // course_uuid is put twice; this second put replaces the empty string, so a new
                // user starts on the seeded course.
                values.put("course_uuid", "21747fa4-7f13-11ea-ab38-2c4d543be9e1");
                values.put("language", 1);

                db.insert("configs", "", values);

                cursor.close();
                // The cursor is closed before recursing, and the second pass finds the row just
                // inserted.
                return this.getConfig();
            }

            object = getConfigObject(cursor);
            cursor.close();
        }

        // A NULL rating_date becomes an empty string so callers can compare or parse it without a
        // null check.
        if (object.getRatingDate() == null) {
            object.setRatingDate("");
        }

        return object;
    }

    /**
     * Upserts settings matched on user_uuid; a Config whose uuid is not in the table is inserted
     * as a new row, while getConfig keeps reading whichever row comes first.
     */
    public void save(Config config) {
        ContentValues values = new ContentValues();
        values.put("user_uuid", config.getUserUuid());
        values.put("user_name", config.getUserName());
        values.put("email", config.getEmail());
        values.put("is_random", config.isRandom());
        values.put("last_time_exchange", config.getLastTimeChange());
        values.put("points", config.getPoints());
        values.put("rating", config.getRating());
        values.put("language", config.getLanguage());
        values.put("course_uuid", config.getCourseUuid());
        values.put("rating_date", config.getRatingDate());
        values.put("current_lesson_uuid", config.getCurrentLessonUuid());
        values.put("is_auto_volume", config.isAutoVolume());

        String atWhere = "user_uuid like ?";
        String[] atWhereArgs = new String[]{config.getUserUuid()};

        db = this.getWritableDatabase();
        final Cursor cursor = db.query("configs", new String[]{"user_uuid"}, atWhere, atWhereArgs, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("configs", values, atWhere, atWhereArgs);
            } else {
                db.insert("configs", "user_uuid", values);
            }

            cursor.close();
        }
    }

    /**
     * Fetches the progress row for one lesson and user, creating it on first access with an empty
     * work date and zeroed listening, new-words and reading flags, then querying again to return
     * it.
     */
    public UserLesson getUserLesson(String lesson_uuid, String user_uuid) {
        UserLesson object = null;
        db = this.getWritableDatabase();
        final Cursor cursor = db.query("user_lessons", this.getUserLessonColumns(), "lesson_uuid like ? AND user_uuid like ? ", new String[]{String.valueOf(lesson_uuid), String.valueOf(user_uuid)}, null, null, null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("user_uuid", user_uuid);
                values.put("lesson_uuid", lesson_uuid);
                values.put("work_date", "");
                // is_writing and is_done are not put here, so a newly created row stores NULL for
                // both.
                values.put("is_listening", 0);
                values.put("is_new_words", 0);
                values.put("is_reading", 0);

                db.insert("user_lessons", "", values);

                cursor.close();
                // The cursor is closed before the recursive call, which finds the row just
                // inserted.
                return getUserLesson(lesson_uuid, user_uuid);
            }

            object = getUserLessonObject(cursor);

            cursor.close();
        }

        return object;
    }

    /**
     * Also the projection for save(UserLesson)'s existence check.
     */
    private String[] getUserLessonColumns() {
        return new String[]{
                "user_uuid",
                "lesson_uuid",
                "work_date",
                "is_listening",
                "is_new_words",
                "is_writing",
                "is_reading",
                "is_done"
        };
    }

    /**
     * The constructor takes lesson uuid before user uuid, then the flags in the order new words,
     * listening, reading, writing.
     */
    private UserLesson getUserLessonObject(Cursor cursor) {
        try {
            return new UserLesson(
                    cursor.getString(cursor.getColumnIndex("lesson_uuid")),
                    cursor.getString(cursor.getColumnIndex("user_uuid")),
                    cursor.getInt(cursor.getColumnIndex("is_new_words")),
                    cursor.getInt(cursor.getColumnIndex("is_listening")),
                    cursor.getInt(cursor.getColumnIndex("is_reading")),
                    cursor.getInt(cursor.getColumnIndex("is_writing")),
                    cursor.getString(cursor.getColumnIndex("work_date")),
                    cursor.getInt(cursor.getColumnIndex("is_done"))

            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Upserts progress keyed by lesson uuid and user uuid together, overwriting all four step
     * flags, the done flag and the work date.
     */
    public void save(UserLesson userLesson) {
        ContentValues values = new ContentValues();
        values.put("user_uuid", userLesson.getUserUuid());
        values.put("lesson_uuid", userLesson.getLessonUuid());
        values.put("work_date", userLesson.getWorkDate());
        values.put("is_reading", userLesson.getIsReading());
        values.put("is_listening", userLesson.getIsListening());
        values.put("is_writing", userLesson.getIsWriting());
        values.put("is_new_words", userLesson.getIsNewWords());
        values.put("is_done", userLesson.getIsDone());

        String atWhere = "lesson_uuid like ? AND user_uuid like ? ";
        String[] atWhereArgs = new String[]{String.valueOf(userLesson.getLessonUuid()), String.valueOf(userLesson.getUserUuid())};

        db = this.getWritableDatabase();
        final Cursor cursor = db.query("user_lessons", this.getUserLessonColumns(), atWhere, atWhereArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("user_lessons", values, atWhere, atWhereArgs);
            } else {
                db.insert("user_lessons", "", values);
            }

            cursor.close();
        }
    }

    /**
     * Finds the time row for one user, lesson and work date, or inserts one with those three
     * values and no seconds, then fetches it through a recursive call; the outer cursor stays open
     * during that call and is closed afterwards.
     */
    public LessonReport getLessonReport(String user_uuid, String lesson_uuid, String work_date) {
        LessonReport object = null;

        ContentValues values = new ContentValues();
        values.put("user_uuid", user_uuid);
        values.put("lesson_uuid", lesson_uuid);
        values.put("work_date", work_date);

        db = this.getWritableDatabase();
        final Cursor cursor = db.query("lesson_reports", this.getLessonReportColumns(), "lesson_uuid like ? AND user_uuid like ? AND work_date like ? ", new String[]{String.valueOf(lesson_uuid), String.valueOf(user_uuid), String.valueOf(work_date)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                object = getLessonReportObject(cursor);
            } else {
                db.insert("lesson_reports", "", values);

                object = getLessonReport(user_uuid, lesson_uuid, work_date);
            }

            cursor.close();
        }

        return object;
    }

    private String[] getLessonReportColumns() {
        return new String[]{
                "user_uuid",
                "lesson_uuid",
                "work_date",
                "seconds"
        };
    }

    /**
     * Lesson and parent names are not stored in lesson_reports, so both come back as empty
     * strings.
     */
    private LessonReport getLessonReportObject(Cursor cursor) {
        try {
            return new LessonReport(
                    cursor.getString(cursor.getColumnIndex("lesson_uuid")),
                    "",
                    "",
                    cursor.getString(cursor.getColumnIndex("user_uuid")),
                    cursor.getString(cursor.getColumnIndex("work_date")),
                    cursor.getInt(cursor.getColumnIndex("seconds"))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Upserts study time keyed by lesson, user and work date; seconds is replaced with the given
     * value, not added to the stored one.
     */
    public void save(LessonReport lesson_report) {
        ContentValues values = new ContentValues();
        values.put("user_uuid", lesson_report.getUserUuid());
        values.put("lesson_uuid", lesson_report.getLessonUuid());
        values.put("work_date", lesson_report.getWorkDate());
        values.put("seconds", lesson_report.getSeconds());

        String atWhere = "lesson_uuid like ? AND user_uuid like ? AND work_date like ? ";
        String[] atWhereArgs = new String[]{String.valueOf(lesson_report.getLessonUuid()), String.valueOf(lesson_report.getUserUuid()), String.valueOf(lesson_report.getWorkDate())};

        db = this.getWritableDatabase();
        final Cursor cursor = db.query("lesson_reports", this.getLessonReportColumns(), atWhere, atWhereArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("lesson_reports", values, atWhere, atWhereArgs);
            } else {
                db.insert("lesson_reports", "", values);
            }

            cursor.close();
        }
    }


    /**
     * Builds per-day totals for the current user, newest date first. When report names one of
     * those dates, that day's per-lesson rows follow right after its total. Example: with totals
     * for days B and A and report set to A, the list reads total B, total A, then A's lesson rows.
     */
    public List<LessonReport> getReports(LessonReport report) {
        Config config = getConfig();
        final List<LessonReport> list = new ArrayList<LessonReport>();

        db = this.getWritableDatabase();
        // work_date is grouped, ordered and compared below as plain text, so only identical
        // strings fall into the same day.
        final String query = "SELECT lesson_reports.work_date AS work_date, SUM(lesson_reports.seconds) AS seconds FROM lesson_reports WHERE lesson_reports.user_uuid like ? GROUP BY lesson_reports.work_date ORDER BY lesson_reports.work_date DESC ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(config.getUserUuid())});
        LessonReport lessonReport;
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Summary rows carry only the date and summed seconds; lesson uuid, both names and
                // user uuid are empty strings, which sets them apart from the detail rows.
                lessonReport = new LessonReport("", "", "", "", cursor.getString(cursor.getColumnIndex("work_date")), cursor.getInt(cursor.getColumnIndex("seconds")));
                list.add(lessonReport);
                // Only the matching day is expanded; a null report leaves the list as day totals
                // alone.
                if (report != null && lessonReport.getWorkDate().equals(report.getWorkDate())) {
                    addChildLessonReport(list, lessonReport.getWorkDate());
                }
            }

            cursor.close();
        }

        return list;
    }

    /**
     * Appends every report row of the current user on work_date, longest first, with the lesson's
     * name and its parent's name from two LEFT JOINs; a report whose lesson is not in lessons
     * still appears, with null names.
     */
    private void addChildLessonReport(List<LessonReport> list, String work_date) {
        Config config = getConfig();

        db = this.getWritableDatabase();
        final String query = "SELECT lesson_reports.lesson_uuid AS lesson_uuid, lesson_reports.seconds AS seconds, parent_lesson.name AS parent_name, lessons.name AS name FROM lesson_reports LEFT JOIN lessons ON lessons.uuid = lesson_reports.lesson_uuid LEFT JOIN lessons AS parent_lesson ON parent_lesson.uuid = lessons.parent_uuid WHERE lesson_reports.user_uuid like ? AND lesson_reports.work_date like ? ORDER BY lesson_reports.seconds DESC ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(config.getUserUuid()), String.valueOf(work_date)});
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(
                        new LessonReport(
                                cursor.getString(cursor.getColumnIndex("lesson_uuid")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("parent_name")),
                                config.getUserUuid(),
                                work_date,
                                cursor.getInt(cursor.getColumnIndex("seconds"))
                        )
                );
            }

            cursor.close();
        }
    }

    /**
     * Returns the word with this uuid or null; the unique index on uuid allows at most one row,
     * and the loop keeps the last one read.
     */
    public Word getWordByUuid(String uuid) {
        Word object = null;

        db = this.getWritableDatabase();
        // An empty order string means no ORDER BY, which makes no difference for a single row.
        Cursor cursor = db.query("words", this.getWordColumns(), "uuid like ? ", new String[]{uuid}, null, null, "");

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            object = getWordObject(cursor);
        }

        cursor.close();

        return object;
    }

    /**
     * Counterpart of getWordsByLessonUuid for example-sentence rows (is_word=0), with the same
     * ordering choice and the same unshuffled case for one lesson uuid.
     */
    public List<Word> getSentencesByLessonUuid(String uuid, boolean random) {
        final List<Word> list = new ArrayList<Word>();

        db = this.getWritableDatabase();
        Cursor cursor;

        if (random) {
            String orderByRandomization = uuid.equals("877654c9-1662-11e9-ab09-2c4d543be9e1") ? "" : "RANDOM()";

            cursor = db.query("words", this.getWordColumns(), "lesson_uuid like ? AND is_word=0", new String[]{uuid}, null, null, orderByRandomization);
        } else {
            cursor = db.query("words", this.getWordColumns(), "lesson_uuid like ? AND is_word=0", new String[]{uuid}, null, null, "position_number");
        }

        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(getWordObject(cursor));
            }

            cursor.close();
        }

        return list;
    }

    /**
     * Lists vocabulary rows from all lessons, either shuffled or in course order.
     */
    public List<Word> getWordsInLibrary(String user_uuid, boolean random, boolean only_removed) {
        final List<Word> list = new ArrayList<Word>();

        String orderByRandomization = "ORDER BY RANDOM() ";

        if (!random) {
            // Course order sorts by the parent lesson's position, then the lesson's, then the
            // word's, so words follow the lesson tree from the top.
            orderByRandomization = "ORDER BY parent_lesson.position_number, lessons.position_number, words.position_number ";
        }

        db = this.getWritableDatabase();
        // Only vocabulary rows (is_word=1) are in the library; sentence rows are left out.
        final String query = "SELECT words.uuid, words.lesson_uuid AS lesson_uuid, words.name_en AS name_en, words.name_ru AS name_ru, words.transcription AS transcription, words.position_number AS position_number, words.sentence_en AS sentence_en, words.sentence_ru AS sentence_ru, words.is_word AS is_word, words.is_done AS is_done, words.is_in_library AS is_in_library FROM words LEFT JOIN lessons ON lessons.uuid = words.lesson_uuid LEFT JOIN lessons AS parent_lesson ON parent_lesson.uuid = lessons.parent_uuid WHERE words.is_word=1 " + orderByRandomization;
        Cursor cursor = db.rawQuery(query, new String[]{});
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(getWordObject(cursor));
            }

            cursor.close();
        }

        return list;
    }

    /**
     * Lists the level-1 lessons in position order; there is no progress join, so work_date,
     * is_done and percent are constants that satisfy getLessonObject.
     */
    public List<Lesson> getCourses() {
        final List<Lesson> list = new ArrayList<Lesson>();

        db = this.getWritableDatabase();
        final String query = "SELECT lessons.uuid AS uuid, lessons.name AS name, lessons.parent_uuid AS parent_uuid, lessons.position_number AS position_number, lessons.level AS level, '' AS work_date, 0 AS is_done, 0 AS percent FROM lessons WHERE lessons.level=1 ORDER BY lessons.position_number";
        Cursor cursor = db.rawQuery(query, new String[]{});
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(getLessonObject(cursor));
            }

            cursor.close();
        }

        return list;
    }


    /**
     * Clears progress for every user: all user_lessons rows are deleted and every word's is_done
     * goes back to 0, while settings and lesson_reports stay as they are.
     */
    public void reset() {
        db.execSQL("delete from user_lessons;");
        db.execSQL("update words set is_done = 0;");
    }

    /**
     * Picks one random example-sentence row whose English text holds the word as a separate token,
     * or returns null when the word is null or nothing matches.
     */
    public Word getSentenceByWord(Word word) {
        Word object = null;

        if (word == null) {
            return object;
        }

        String wordEn = word.getNameEn();
        // Strips a leading infinitive marker, so "to go" becomes "go"; the string "to " alone is
        // kept because its length is not above 3.
        if (wordEn.length() > 3 && wordEn.startsWith("to ")) {
            wordEn = wordEn.substring(3);
        }

        // The three LIKE patterns find the word mid-sentence between spaces, at the end before a
        // full stop, or at the start before a space; for "go" they are "% go %", "% go." and "go
        // %", so a word followed by a comma is not matched.
        String wordFirst = "% " + wordEn + " %";
        String wordSecond = "% " + wordEn + ".";
        String wordThird = wordEn + " %";

        db = this.getWritableDatabase();
        // ORDER BY RANDOM() with a limit of 1 returns at most one row, so the loop runs once or
        // not at all.
        Cursor cursor = db.query("words", this.getWordColumns(), "(name_en like ? OR name_en like ? OR name_en like ?) AND is_word=0", new String[]{wordFirst, wordSecond, wordThird}, null, null, "RANDOM()", "1");
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                object = getWordObject(cursor);
            }

            cursor.close();
        }

        return object;
    }

    /**
     * Returns every row marked done, in random order; is_word is not filtered, so sentence rows
     * marked done are included along with words.
     */
    public List<Word> getLearnedWords() {
        final List<Word> list = new ArrayList<Word>();

        db = this.getWritableDatabase();
        final String query = "SELECT words.uuid, words.lesson_uuid AS lesson_uuid, words.name_en AS name_en, words.name_ru AS name_ru, words.transcription AS transcription, words.position_number AS position_number, words.sentence_en AS sentence_en, words.sentence_ru AS sentence_ru, words.is_word AS is_word, words.is_done AS is_done, words.is_in_library AS is_in_library FROM words LEFT JOIN lessons ON lessons.uuid = words.lesson_uuid WHERE words.is_done=1 ORDER BY RANDOM() ";
        Cursor cursor = db.rawQuery(query, new String[]{});
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(getWordObject(cursor));
            }

            cursor.close();
        }

        return list;
    }
}
