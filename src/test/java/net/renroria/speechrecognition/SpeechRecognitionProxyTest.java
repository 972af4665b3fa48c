/*
 * Checks that the speech recognition proxy forwards each SpeechRecognizer callback to Unity under
 * its own method name, driving Robolectric's shadow recognizer by hand. setUp resets test state
 * and launches PeakUnityActivity. Each test then starts a proxy from the factory and reads what
 * reached Unity through TestSupport.messages and lastDecoded.
 */
package net.renroria.speechrecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import net.renroria.PeakUnityActivity;
import net.renroria.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionProxyTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Robolectric.buildActivity(PeakUnityActivity.class).setup();
    }

    @Test
    public void recognizerCallbacksReachUnity() {
        SpeechRecognitionProxy proxy = SpeechRecognitionProxyFactory.getSpeechRecognitionProxy("SpeechAdapter", "en-US");
        proxy.start();
        // The shadow's latest recognizer is the one the proxy's start created.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The language given to the factory must reach the recognizer intent as EXTRA_LANGUAGE.
        assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        shadowOf(recognizer).triggerOnPartialResults(results("draw"));
        // Of the two hypotheses, only the first, "draw a card", is expected to reach Unity.
        shadowOf(recognizer).triggerOnResults(results("draw a card", "draw a cart"));
        shadowOf(recognizer).triggerOnEndOfSpeech();
        // ERROR_NO_MATCH is 7 in Android, and Unity receives that code as "7" together with a
        // message.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        proxy.stop();

        assertEquals(Arrays.asList("onReadyForSpeech"), TestSupport.messages("NativeCallReadyForSpeech"));
        assertArrayEquals(new String[]{"draw"}, TestSupport.lastDecoded("NativeCallPartialResult"));
        assertArrayEquals(new String[]{"draw a card"}, TestSupport.lastDecoded("NativeCallResult"));
        // End of speech has no method of its own and arrives on NativeCallLog as its callback
        // name.
        assertEquals(Arrays.asList("onEndOfSpeech"), TestSupport.messages("NativeCallLog"));
        assertArrayEquals(new String[]{"7", "No recognition result matched."}, TestSupport.lastDecoded("NativeCallError"));
    }

    @Test
    public void resultsWithNoHypothesisReachUnityAsNoMatch() {
        SpeechRecognitionProxyFactory.getSpeechRecognitionProxy("SpeechAdapter", "en-US").start();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // An empty hypothesis list must send nothing to Unity.
        shadowOf(recognizer).triggerOnPartialResults(results());
        // A bundle with no RESULTS_RECOGNITION key at all is reported as error 7 rather than as an
        // empty result.
        shadowOf(recognizer).triggerOnResults(new Bundle());
        assertEquals(0, TestSupport.messages("NativeCallPartialResult").size());
        assertEquals(0, TestSupport.messages("NativeCallResult").size());
        assertArrayEquals(new String[]{"7", "No recognition result matched."}, TestSupport.lastDecoded("NativeCallError"));
    }

    /**
     * Calling this with no arguments stores an empty list under the key, not a missing key.
     */
    private static Bundle results(String... hypotheses) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(hypotheses)));
        return bundle;
    }
}
