/*
 * Helpers for the string protocol between Java and Unity and for purchase bookkeeping. encode
 * Base64-encodes each argument as UTF-8 and joins the results with "|", writing null as the
 * "__null__" marker; decode reverses this, so decode(encode("a", null)) yields {"a", null}. The
 * payload helpers join a developer payload and a transaction id with "<=>" and split them apart
 * again. calculateChecksum hashes concatenated values with MD5 as lowercase hex.
 */
package net.renroria.billing;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class BillingUtil {
  public static final String STR_SEPERATOR = "|";
  public static final String STR_SEPERATOR_REGEXP = "\\|";
  public static final String NULL = "__null__";


  public static String appendTransactionIdToPayload(String developerPayload, String transactionId) {
    // A null payload becomes empty, so (null, "abc") gives "<=>abc".
    if (developerPayload == null) {
      developerPayload = "";
    }
    return developerPayload + PeakBillingInterface.PAYLOAD_DELIM + transactionId;
  }

  public static String extractTransactionIdFromPayload(String developerPayloadWithTransactionId) {
    if (developerPayloadWithTransactionId == null) {
      return "";
    }
    // Only the text between the first and second delimiter is returned: "p<=>abc" gives "abc",
    // while "p" with no delimiter gives "".
    String[] splitted = developerPayloadWithTransactionId.split(PeakBillingInterface.PAYLOAD_DELIM);
    if (splitted == null || splitted.length < 2) {
      return "";
    }
    return splitted[1];
  }

  public static String extractOriginalPayload(String developerPayloadWithTransactionId) {
    if (developerPayloadWithTransactionId == null) {
      return "";
    }
    // "p<=>abc" gives "p", "p" gives "p", and "<=>abc" gives "".
    String[] splitted = developerPayloadWithTransactionId.split(PeakBillingInterface.PAYLOAD_DELIM);
    if (splitted == null || splitted.length < 1) {
      return "";
    }
    return splitted[0];
  }


  public static String generateTransactionId() {
    return UUID.randomUUID().toString();
  }

  public static String[] decode(String encodedStr) {
    // Null or whitespace-only input yields an empty array rather than one empty field.
    if (encodedStr == null || "".equals(encodedStr.trim())) {
      return new String[0];

    }
    String[] encodedParams = encodedStr.split(BillingUtil.STR_SEPERATOR_REGEXP);
    String[] params = new String[encodedParams.length];
    for (int i = 0; i < encodedParams.length; i++) {
      try {
        String param = new String(Base64.decode(encodedParams[i], Base64.DEFAULT), "UTF-8");
        // An argument that was literally the string "__null__" before encoding also comes back as
        // null.
        if (BillingUtil.NULL.equals(param)) {
          param = null;
        }
        params[i] = param;
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException("UTF-8 Not Supported!?");
      }
    }
    return params;
  }

  public static String encode(String... args) {
    // No arguments give "", which decode turns back into an empty array.
    if (args == null || args.length < 1) {
      return "";
    }
    StringBuilder result = new StringBuilder(100);
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg == null) {
        arg = BillingUtil.NULL;
      }
      String encodedArg;
      try {
        encodedArg = new String(Base64.encode(arg.getBytes("UTF-8"), Base64.DEFAULT));
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException("UTF-8 not supported?");
      }
      result.append(encodedArg);
      if (i < args.length - 1) {
        result.append(BillingUtil.STR_SEPERATOR);
      }
    }
    return result.toString();
  }

  public static String calculateChecksum(String... params) {
    StringBuilder builder = new StringBuilder();
    // Parts are joined with no separator, so ("ab", "c") and ("a", "bc") give the same checksum; a
    // null part is appended as the text "null".
    for (String param : params) {
      builder.append(param);
    }
    return md5(builder.toString());
  }

  public static String md5(String s) {
    try {
      // Create MD5 Hash
      MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
      // getBytes() uses the platform's default charset, not the explicit UTF-8 used by encode.
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++) {
        String h = Integer.toHexString(0xFF & messageDigest[i]);
        // Pads single hex digits, so byte 0x0a becomes "0a" and the 16-byte digest always yields
        // 32 characters.
        while (h.length() == 1)
          h = "0" + h;

        hexString.append(h);
      }
      return hexString.toString();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // This point is reached only when MD5 is unavailable, in which case the result is "".
    return "";
  }
}
