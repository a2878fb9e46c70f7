/*
 * Pairs a letter string with the TextView showing it and a done flag, which is false until setDone
 * is called; the view is fixed at construction while the letter can change.
 */
package com.beldavan;

import android.widget.TextView;

public class LetterButton
{
    private TextView textView;
    private String letter;
    private boolean done;

    public LetterButton(String letter, TextView textView) {
        this.letter = letter;
        this.textView = textView;
    }

    public TextView getTextView() {
        return textView;
    }

    public boolean isDone() {
        return done;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public String getLetter() {
        return letter;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
