/*
 * Packs several strings, nulls included, into one text and unpacks them again. encode
 * Base64-encodes the UTF-8 bytes of each value and joins them with "|". decode splits on "|" and
 * reverses each part. Because "|" is not a Base64 character, the split never cuts inside a value.
 */
package net.renroria.billing.googleplay.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class StringHelper
{
    public static final String STR_SEPERATOR = "|";
    /**
     * Null is written as the encoding of this marker and decoded back to null. A real value equal
     * to the marker therefore also comes back as null.
     */
    public static final String NULL = "__null__";

    private StringHelper()
    {
    }

    public static String[] decode(String str)
    {
        String[] rc;
        // split takes a regex, so the separator has to be quoted
        String[] encodeds = str.split(Pattern.quote(STR_SEPERATOR));
        rc = new String[encodeds.length];
        for (int i = 0; i < rc.length; i++)
        {
            try
            {
                String clearText = new String(Base64.decode(encodeds[i], Base64.DEFAULT), "UTF-8");
                if (NULL.equals(clearText))
                {
                    clearText = null;
                }
                rc[i] = clearText;
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException("UTF-8 Not Supported!?");
            }
        }

        return rc;
    }

    public static String encode(String... texts)
    {
        StringBuilder bfr = new StringBuilder(100);

        for (int i = 0; i < texts.length; i++)
        {
            String str = texts[i];
            if (str == null)
            {
                str = NULL;
            }
            try
            {
                // Base64.DEFAULT output ends with a line break, which decoding ignores. For
                // example, encode("a", null) gives the Base64 of "a", then "|", then the Base64 of
                // the marker.
                bfr.append(new String(Base64.encode(str.getBytes("UTF-8"), Base64.DEFAULT)));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException("UTF-8 not supported?");
            }
            if (i < (texts.length - 1))
            {
                bfr.append(STR_SEPERATOR);
            }
        }

        return bfr.toString();
    }
}
