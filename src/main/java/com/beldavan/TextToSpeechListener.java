/*
 * Single-method callback through which a caller hands text to an implementer's speak method.
 */
package com.beldavan;

public interface TextToSpeechListener
{
    void speak(String text);
}
