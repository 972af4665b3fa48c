/*
 * Integer codes for the microphone, camera and speech recognition features.
 */
package net.renroria.devicesupport;

public class Functionality {
  public static final int MICROPHONE = 0;
  public static final int CAMERA = 1;
  public static final int SPEECH_RECOGNITION = 2;
}
