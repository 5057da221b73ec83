package ag.advertising.unique;

import android.util.Log;

import java.util.Locale;
import java.util.Random;

/**
 * Makes each ad request address unique, so no cache between the player and the ad server answers
 * it with an earlier reply: the usual cache-busting macros of ad tags are filled with a new random
 * number and the current time.
 */
public class UniqueManager {
    private static final String TAG = "UniqueManager";
    private static final Random random = new Random();

    private static final String[] RANDOM_MACROS = {"[random]", "%random%", "{random}", "[cachebusting]", "%cachebusting%"};
    private static final String[] TIME_MACROS = {"[timestamp]", "%timestamp%", "{timestamp}"};

    /**
     * Returns the address with every random macro (case ignored) replaced by one new random
     * number, and every timestamp macro by the time in ms. A null address gives "".
     */
    public static String updateUrl(String url) {
        if (url == null) return "";
        String rand = String.valueOf(100000000 + random.nextInt(900000000));
        String time = String.valueOf(System.currentTimeMillis());
        String result = url;
        for (String macro : RANDOM_MACROS)
            result = replaceIgnoreCase(result, macro, rand);
        for (String macro : TIME_MACROS)
            result = replaceIgnoreCase(result, macro, time);
        if (!result.equals(url))
            Log.i(TAG, "updateUrl: " + result);
        return result;
    }

    private static String replaceIgnoreCase(String text, String macro, String value) {
        String lower = text.toLowerCase(Locale.ROOT);
        int pos = lower.indexOf(macro);
        if (pos < 0) return text;
        StringBuilder sb = new StringBuilder();
        int from = 0;
        while (pos >= 0) {
            sb.append(text, from, pos).append(value);
            from = pos + macro.length();
            pos = lower.indexOf(macro, from);
        }
        sb.append(text.substring(from));
        return sb.toString();
    }
}
