/*
 * Wraps the platform SpeechRecognizer behind ISpeechRecognition and forwards its callbacks to one
 * ISpeechRecognitionListener. init must run first: it builds the recognition intent and the
 * recognizer, and start, stop and destroy do nothing while the recognizer is still null. Every
 * platform callback is translated to a simpler listener call, dropping raw Bundles and buffers.
 * Error codes are turned into short text before they are forwarded.
 */
package net.renroria.speechrecognition;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class BuiltInSpeechRecognition implements ISpeechRecognition 
{
	private SpeechRecognizer speechRecognizer;
	private Intent intent;
	private ISpeechRecognitionListener listener;
	private static final String TAG = "BuiltInRecognition";

	@Override
	public void setResultListener(ISpeechRecognitionListener listener) 
	{
	    this.listener = listener;
	}
	
	@Override
	public void init(String locale, Context context) 
	{
		// The intent is kept in a field because start reuses it for every listening session.
		intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale);
		
		// A null context falls back to Unity's current activity, which is also used to create the
		// recognizer below.
		String packageName = context == null ? UnityPlayer.currentActivity.getPackageName() : context.getPackageName();
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName);	
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    // Partial results make onPartialResults fire during speech, and at most 3 hypotheses are
	    // asked for in each result list.
	    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
	    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
	    
		// The callbacks read the listener field when each event arrives, so setResultListener must
		// be called before start for events to reach a listener.
		RecognitionListener recognitionListener = new RecognitionListener() 
		{
		    @Override
		    public void onReadyForSpeech(Bundle params) 
		    { 
		    	listener.onReadyForSpeech();
		    }

		    @Override
		    public void onBeginningOfSpeech() 
		    { 
		    	listener.onBeginningOfSpeech(); 
		    }

		    @Override
		    public void onRmsChanged(float rmsdB) 
		    { 
		    	listener.onRmsChanged(rmsdB); 
		    }

		    @Override
		    public void onBufferReceived(byte[] buffer) 
		    {
		    	// Only the fact that audio arrived is forwarded; the byte buffer itself is
		    	// dropped.
		    	listener.onBufferReceived(); 	
		    }
			
		    @Override
			public void onEndOfSpeech() 
		    { 
		    	listener.onEndOfSpeech(); 
		    }
			
			@Override
			public void onError(int error)
			{
				listener.onError(error, getErrorMessage(error));
			}

		    @Override
			public void onResults(Bundle bundle) 
		    {
		    	// The list is passed on unchanged, holding up to 3 candidates as limited by
		    	// EXTRA_MAX_RESULTS.
		    	ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		    	// Results with no hypothesis at all are reported as the recognizer's own no-match
		    	// error, so the listener always gets at least one candidate.
		    	if (matches == null || matches.isEmpty())
		    		listener.onError(SpeechRecognizer.ERROR_NO_MATCH, getErrorMessage(SpeechRecognizer.ERROR_NO_MATCH));
		    	else
		    		listener.onResults(matches);
			}

		    @Override
			public void onPartialResults(Bundle bundle) 
		    {
		    	ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		    	// A partial result with no hypothesis has nothing to pass on.
		    	if (matches != null && !matches.isEmpty())
		    		listener.onPartialResults(matches);
			}
			
		    @Override
			public void onEvent(int eventType, Bundle bundle) 
		    {
		    	listener.onEvent(eventType);
			}
		};
		// Created only after the listener object exists so it can be attached at once; each init
		// call destroys the previous recognizer before replacing it.
		destroy();
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context == null ? UnityPlayer.currentActivity : context);
		speechRecognizer.setRecognitionListener(recognitionListener);
	}

	@Override
	public void stop() 
	{
		// Null check makes stop a no-op when init has not yet run.
		if (speechRecognizer != null)
		    speechRecognizer.stopListening();
	}

	@Override
	public void start()
	{
	    if (speechRecognizer != null)
	    	speechRecognizer.startListening(intent);
	}

	public void destroy() 
	{
		if (speechRecognizer != null)
		    speechRecognizer.destroy();
	}
	
	/**
	 * Turns SpeechRecognizer error constants into text for the listener; any code not listed falls
	 * through to the default branch.
	 */
	private String getErrorMessage(int errorCode) 
	{
        String message;
        switch (errorCode) 
        {
            case SpeechRecognizer.ERROR_AUDIO:
                message = "Audio recording error."; 
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = "Other client side errors.";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = "Insufficient permissions.";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                message = "Other network related errors.";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = "Network operation timed out.";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = "No recognition result matched.";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                message = "RecognitionService busy.";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = "Server sends error status.";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = "No speech input.";
                break;
            default:
                message = "";
                break;
        }
        
        return message;
    }

}
