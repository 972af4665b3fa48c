/*
 * Hands out the one SpeechRecognitionProxy; because getInstance also caches, any name or locale
 * passed after the first call is ignored.
 */
package net.renroria.speechrecognition;

public class SpeechRecognitionProxyFactory 
{
	private static SpeechRecognitionProxy speechRecognitionProxy = null;
	
	public static SpeechRecognitionProxy getSpeechRecognitionProxy(String unityObjectName, String locale)
	{
		if (speechRecognitionProxy == null)
		{
			speechRecognitionProxy = SpeechRecognitionProxy.getInstance(unityObjectName, locale);
		}
		return speechRecognitionProxy;
	}
}
