/*
 * Holds one word record tied to a lesson by its UUID: English and Russian names, example sentences
 * in both languages, a transcription and three int flags, plus constants naming the table and
 * columns. The constructor replaces a null sentence or transcription with an empty string, so
 * those getters never return null, while both names are stored as given. Only the Russian name,
 * the library flag and the done flag can change after construction.
 */
package com.beldavan.data;

public class Word {
    public static final String TABLE_NAME = "words";
    public static final String UUID = "uuid";
    public static final String LESSON_UUID = "lesson_uuid";
    public static final String POSITION_NUMBER = "position_number";
    public static final String NAME_EN = "name_en";
    public static final String NAME_RU = "name_ru";
    public static final String SENTENCE_EN = "sentence_en";
    public static final String SENTENCE_RU = "sentence_ru";
    public static final String TRANSCRIPTION = "transcription";
    public static final String IS_WORD = "is_word";
    public static final String IS_IN_LIBRARY = "is_in_library";
    public static final String IS_DONE = "is_done";
    public static final String DATE_CHANGE = "date_change";

    private String uuid;
    private String lessonUuid;
    private int positionNumber;
    private String nameEn;
    private String nameRu;
    private String sentenceEn;
    private String sentenceRu;
    private String transcription;
    private int isWord;
    private int isInLibrary;
    private int isDone;

    /**
     * The three int flags come before transcription and after the sentences, which differs from
     * the field order. Because they are adjacent ints, a call that swaps them still compiles.
     */
    public Word(String uuid, String lessonUuid, int positionNumber, String nameEn, String nameRu,
                String sentenceEn, String sentenceRu, int isWord, int isInLibrary, int isDone,
                String transcription) {
        this.uuid = uuid;
        this.lessonUuid = lessonUuid;
        this.nameEn = nameEn;
        this.nameRu = nameRu;
        // A null Russian sentence is stored as an empty string, so getSentenceRu returns "" rather
        // than null. The same rule covers sentenceEn and transcription below, but nameEn and
        // nameRu keep null.
        if (sentenceRu == null)
            this.sentenceRu = "";
        else
            this.sentenceRu = sentenceRu;
        if (sentenceEn == null)
            this.sentenceEn = "";
        else
            this.sentenceEn = sentenceEn;
        if (transcription == null)
            this.transcription = "";
        else
            this.transcription = transcription;
        // positionNumber is assigned here instead of in argument order. It needs no null handling
        // because it is a primitive.
        this.positionNumber = positionNumber;
        this.isWord = isWord;
        this.isInLibrary = isInLibrary;
        this.isDone = isDone;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getUuid() {
        return uuid;
    }

    public String getLessonUuid() {
        return lessonUuid;
    }

    public int getPositionNumber() {
        return positionNumber;
    }

    public String getSentenceRu() {
        return sentenceRu;
    }

    public String getSentenceEn() {
        return sentenceEn;
    }

    public int getIsWord() {
        return isWord;
    }

    public int getIsInLibrary() {
        return isInLibrary;
    }

    public void setIsInLibrary(int isInLibrary) {
        this.isInLibrary = isInLibrary;
    }

    public String getNameRu() {
        return nameRu;
    }

    /**
     * setNameRu stores its argument as given, so a null name can be set here, unlike the
     * sentences, which the constructor normalises.
     */
    public void setNameRu(String nameRu) {
        this.nameRu = nameRu;
    }

    public int getIsDone() {
        return isDone;
    }

    public void setIsDone(int isDone) {
        this.isDone = isDone;
    }

    public String getTranscription() {
        return transcription;
    }
}
