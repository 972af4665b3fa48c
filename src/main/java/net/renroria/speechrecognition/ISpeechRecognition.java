/*
 * Speech recognizer contract: set up with a locale and context, started and stopped, and reporting
 * to a listener.
 */
package net.renroria.speechrecognition;

import android.content.Context;

public interface ISpeechRecognition {
    void setResultListener(ISpeechRecognitionListener listener);
    void init(String locale, Context context);
    void start();
    void stop();
}
