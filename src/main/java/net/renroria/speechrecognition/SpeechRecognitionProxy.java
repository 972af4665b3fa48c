/*
 * Singleton that drives BuiltInSpeechRecognition for Unity and relays its events back as Unity
 * messages. Calls from Unity are posted to the activity's UI thread, where the platform
 * SpeechRecognizer expects to be used. Events are sent to the Unity object named at creation,
 * using message types such as NativeCallResult, NativeCallPartialResult, NativeCallError and
 * NativeCallLog.
 */
package net.renroria.speechrecognition;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import net.renroria.MessageHelper;

public class SpeechRecognitionProxy implements ISpeechRecognitionListener 
{
	private static SpeechRecognitionProxy instance = null;			
	
	private final String adapterName;	
	private ISpeechRecognition speechRecognition;
	
	private SpeechRecognitionProxy(String objectName, String locale)
	{
		adapterName = objectName;
		speechRecognition = new BuiltInSpeechRecognition();	
		// The listener is set before init so callbacks have a target from the recognizer's
		// creation onward.
		speechRecognition.setResultListener(this);
		// init is posted through runOnUiThread like start, so an init queued first runs before a
		// later start.
		init(locale);
	}
	
	public static SpeechRecognitionProxy getInstance(String objectName, String locale)
	{
		// Only the first objectName and locale are used; later calls return the existing instance.
		if (instance == null)
		{
			instance = new SpeechRecognitionProxy(objectName, locale);
		}
		return instance;
	}
	
	public void init(final String locale)
	{
		// Calling init again builds a new recognizer with the new locale.
		runOnUiThread (new Runnable() 
	    {
	        public void run() 
	        {
	        	speechRecognition.init(locale, null);
	        }
	    });	
	}
	
	public void start()
	{
		runOnUiThread (new Runnable() 
	    {
	        public void run() 
	        {
	        	speechRecognition.start();
	        }
	    });
	}
	
	public void stop()
	{
		runOnUiThread (new Runnable()
	    {
	        public void run() 
	        {
	        	speechRecognition.stop();
	        }
	    });
	}
		
	private void runOnUiThread(Runnable runnable)
	{
		UnityPlayer.currentActivity.runOnUiThread(runnable);
	}
	
	private void sendMessage(String messageType, String message) 
	{
		MessageHelper.sendUnityMessage(adapterName, messageType, message);
	}	
		
	@Override
	public void onBeginningOfSpeech() 
	{
		sendMessage("NativeCallLog", "onBeginningOfSpeech");
	}
	
	@Override
	public void onBufferReceived() 
	{
		sendMessage("NativeCallLog", "onBufferReceived");
	}
	
	@Override
	public void onEndOfSpeech() 
	{
		sendMessage("NativeCallLog", "onEndOfSpeech");
	}

	@Override
	public void onError(int errorCode, String errorMessage)
	{
		// The code and text are combined into one payload, e.g. 7 with "No recognition result
		// matched.".
		sendMessage("NativeCallError", MessageHelper.combineStrings(String.valueOf(errorCode), errorMessage));
	}

	@Override
	public void onEvent(int eventType) 
	{
		sendMessage("NativeCallLog", "onEvent " + eventType);
	}

	@Override
	public void onPartialResults(List<String> results) 
	{
		// Only the top hypothesis, index 0, is forwarded; other candidates are discarded.
		sendMessage("NativeCallPartialResult", MessageHelper.combineStrings(results.get(0)));
	}

	@Override
	public void onReadyForSpeech() 
	{
		sendMessage("NativeCallReadyForSpeech", "onReadyForSpeech");
	}

	@Override
	public void onResults(List<String> results)
	{					
		sendMessage("NativeCallResult", MessageHelper.combineStrings(results.get(0)));
	}

	/**
	 * RMS level updates are ignored, so Unity gets no volume feedback.
	 */
	@Override
	public void onRmsChanged(float rmsdB) 
	{
		
	}
}
