/*
 * Receives recognizer events: speech start and end, readiness, audio level in dB, coded errors,
 * and partial or final text candidates.
 */
package net.renroria.speechrecognition;

import java.util.List;

public interface ISpeechRecognitionListener {
    void onBeginningOfSpeech();

    void onBufferReceived();

    void onEndOfSpeech();

    void onError(int errorCode, String errorString);

    void onEvent(int eventType);

    void onPartialResults(List<String> results);

    void onReadyForSpeech();

    void onResults(List<String> results);

    void onRmsChanged(float rmsdB);
}
