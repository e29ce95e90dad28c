/*
 * Holds app-wide constants and small static helpers. The constants are the app id, the preference
 * file name and keys, and endpoint URLs built by appending a command query to one base API
 * address. Endpoints ending in "=" expect a value appended, as ClubcardActivity does with
 * API_GENERATE_CLUBCARD + token to get the card image URL. The helpers read a URL into one string,
 * store and read string preferences in the "settings" file, and test a case-insensitive regular
 * expression against a whole string.
 */
package hu.prironix.bolhapiac;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommonUtilities {
    public static String appID = "18";
    private static String appName = "bolhapiac";
    public static String DATABASE_NAME = "database_"+appName;
    /**
     * ClubcardActivity opens this same file with mode 0, which equals MODE_PRIVATE, so both see
     * the same values.
     */
    public static String PREFS_NAME = "settings";
    public static String PREFS_ITEM_TOKEN = "token";
    public static String PREFS_ITEM_CLUBCARD = "clubcard";
    public static String PREFS_ITEM_EXPIRE = "expire";
    private static String serverURL = "https://newsserver.example/";
    private static final String jsonURL = serverURL + "modules/api/newapi.php?";
    public static final String imageURL = serverURL + "images/message/";
    public static final String API_MESSAGE = jsonURL + "cmd=MESSAGE&id=";
    public static final String API_ANSWER = jsonURL + "cmd=ANSWER";
    public static final String API_GENERATE_CLUBCARD = jsonURL + "cmd=GENERATE_CLUBCARD&token=";
    public static final String API_CLUBCARD_EXPIRE = jsonURL + "cmd=CLUBCARD_EXPIRE";
    public static final String API_CLUBCARD_USER = jsonURL + "cmd=CLUBCARD_USER";
    public static final String API_GCM_REG = jsonURL + "cmd=REG_ANDROID&app=" + appID;
    public static final String API_LASTPUSH = jsonURL + "cmd=LASTPUSH&app=" + appID + "&id=";
    public static final String API_CLUBCARD_REG = jsonURL + "cmd=CLUBCARD_REG";
    public static final String API_TRANSACTION = jsonURL + "cmd=CARD_TRANSACTION&app=" + appID + "&token=";

    /**
     * Reads the whole content of the given address as one string.
     *
     * @param addr url to read from.
     * @return the lines read joined together, or what was read before an I/O error.
     */
    static String readData(String addr) {
        URL url;
        String str = "";
        try {
            url = new URL(addr);

            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(url.openStream()))) {

                String inputLine;
                // readLine strips line terminators and lines are joined with no separator, so a
                // body of "a\nb" comes back as "ab".
                while ((inputLine = in.readLine()) != null)
                    str += inputLine;
            }

        } catch(IOException ioe) {
            // A malformed URL is also an IOException here, so the method returns "" for it. A
            // failure midway returns only the lines read so far.
            ioe.printStackTrace();
        }
        return str;
    }
    static void writeData(Context context, String field, String str) {
        // Save preference
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(field, str);
        editor.apply();
    }

    static String readSavedData(Context context, String field) {
        // Restore preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key gives "", which callers treat as no token.
        return settings.getString(field, "");
    }

    /**
     * matches() needs the whole string to match, so IsMatch("ABC", "abc") is true but
     * IsMatch("abcd", "abc") is false. Any runtime exception, such as a bad pattern syntax, yields
     * false instead of propagating.
     */
    static boolean IsMatch(String s, String pattern) {
        boolean t = false;
        try
        {
            Pattern patt = Pattern.compile(pattern,Pattern.CASE_INSENSITIVE);
            Matcher matcher = patt.matcher(s);
            t = matcher.matches();
        }
        catch(RuntimeException e)
        {
            t=false;
        }
        return (t);
    }

}
