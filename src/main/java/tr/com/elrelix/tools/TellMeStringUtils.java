package tr.com.elrelix.tools;

import android.util.Patterns;

import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TellMeStringUtils {

    private static final Locale TURKISH = new Locale("tr", "TR");

    /**
     * Bare hosts such as "www.x.com" match too; callers add the scheme.
     */
    public static final Pattern patternWebUrl = Patterns.WEB_URL;
    public static final Pattern patternMail = Patterns.EMAIL_ADDRESS;

    private static final Pattern patternCombiningMarks = Pattern.compile("\\p{M}+");
    private static final Pattern patternFileUrl = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
    private static final Pattern patternTurkishEscape = Pattern.compile("\\\\u(00[cCeE]7|011[eEfF]|013[01]|00[dDfF]6|015[eEfF]|00[dDfF][cC])");
    private static final Pattern patternUriBreakers = Pattern.compile("[\\p{Cntrl}\"'<>`{}|\\\\^#]");

    /**
     * Name of the cache-busting parameter ("name=millis"); the same on every call.
     */
    public static String getDynamicParamName() {
        return "_dc";
    }

    /**
     * Search key: trimmed, lower case (Turkish rules), without diacritics, so "Şule IŞIK" and
     * "sule isik" give the same key. Running it again changes nothing; null stays null.
     */
    public static String getSearchableText(String text) {
        if (text == null) {
            return null;
        }
        String lower = text.trim().toLowerCase(TURKISH).replace('ı', 'i');
        return patternCombiningMarks.matcher(Normalizer.normalize(lower, Normalizer.Form.NFD)).replaceAll("");
    }

    /**
     * The day of the time stamp as dd.MM.yyyy, in the time zone of the given calendar, which is
     * used as scratch.
     */
    public String convertToDateFormat(Calendar calendar, Timestamp timestamp) {
        calendar.setTimeInMillis(timestamp.getTime());
        return String.format(Locale.US, "%02d.%02d.%04d", calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
    }

    /**
     * True when the address already starts with http:// or https://.
     */
    public boolean isRegularUrl(String url) {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * True only for an absolute address with a scheme; relative, "/x" and "//host/x" are not.
     */
    public boolean isRegularFileUrl(String url) {
        return url != null && patternFileUrl.matcher(url).matches();
    }

    /**
     * Flag emoji of a two-letter region code: each letter becomes its regional indicator symbol.
     */
    public String localeToEmoji(String regionCode) {
        StringBuilder flag = new StringBuilder();
        for (char c : regionCode.toUpperCase(Locale.US).toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                flag.appendCodePoint(0x1F1E6 + (c - 'A'));
            }
        }
        return flag.toString();
    }

    /**
     * Drops the characters that break a URI (control characters such as newlines, quotes, '#' ...).
     */
    public String clearCharacters(String text) {
        return patternUriBreakers.matcher(text).replaceAll("");
    }

    /**
     * Turns \\uXXXX escapes of the Turkish letters (çğıöşü ÇĞİÖŞÜ) into the letters; other
     * escapes stay as they are.
     */
    public String unescapeTurkishCharacters(String text) {
        Matcher matcher = patternTurkishEscape.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, String.valueOf((char) Integer.parseInt(matcher.group(1), 16)));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
