/*
 * Pairs a user UUID with a word UUID, with constants naming the table and its two columns. Both
 * fields are set only by the constructor and have no accessors in this class.
 */
package com.beldavan.data;

public class UserWord {
    public static final String TABLE_NAME = "user_words";
    public static final String USER_UUID = "user_uuid";
    public static final String WORD_UUID = "word_uuid";

    private String userUuid;
    private String wordUuid;

    public UserWord(String userUuid, String wordUuid) {
        this.userUuid = userUuid;
        this.wordUuid = wordUuid;
    }
}
