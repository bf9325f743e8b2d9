/*
 * Turns a raw scanned result into a typed result. It keeps an ordered table of parser instances
 * and strips a leading byte order mark. It pulls out backslash-escaped values that follow a prefix
 * and end at a delimiter, converts hex digits, and splits a URL query into decoded name/value
 * pairs. Subclasses implement parse and call the static helpers. The helpers share no state beyond
 * the precompiled patterns, so they can be called in any order.
 */
package parsedresult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookAUResultParser;
import com.google.zxing.client.result.AddressBookDoCoMoResultParser;
import com.google.zxing.client.result.BizcardResultParser;
import com.google.zxing.client.result.BookmarkDoCoMoResultParser;
import com.google.zxing.client.result.EmailAddressResultParser;
import com.google.zxing.client.result.EmailDoCoMoResultParser;
import com.google.zxing.client.result.ExpandedProductResultParser;
import com.google.zxing.client.result.GeoResultParser;
import com.google.zxing.client.result.ISBNResultParser;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductResultParser;
import com.google.zxing.client.result.SMSMMSResultParser;
import com.google.zxing.client.result.SMSTOMMSTOResultParser;
import com.google.zxing.client.result.SMTPResultParser;
import com.google.zxing.client.result.TelResultParser;
import com.google.zxing.client.result.URIResultParser;
import com.google.zxing.client.result.URLTOResultParser;
import com.google.zxing.client.result.VCardResultParser;
import com.google.zxing.client.result.VEventResultParser;
import com.google.zxing.client.result.VINResultParser;
import com.google.zxing.client.result.WifiResultParser;

public abstract class ResultParser {
    /**
     * Instances are created once and shared. Some classes appear more than once with different
     * constructor arguments, and the array order is the order they are listed in.
     */
    public static final com.google.zxing.client.result.ResultParser[] parsers = {new BookmarkDoCoMoResultParser(), new AddressBookDoCoMoResultParser(), new EmailDoCoMoResultParser(), new AddressBookAUResultParser(), new VCardResultParser(), new BizcardResultParser(), new VEventResultParser(), new EmailAddressResultParser(), new SMTPResultParser(), new TelResultParser(), new SMSMMSResultParser(), new SMSTOMMSTOResultParser(), new GeoResultParser(), new WifiResultParser(), new URLTOResultParser(), new URIResultParser(), new ISBNResultParser(), new ProductResultParser(), new ExpandedProductResultParser(), new VINResultParser()};
    public static final Pattern digitPattern = Pattern.compile("\\d+");
    public static final Pattern ampersandPattern = Pattern.compile("&");
    public static final Pattern equalsPattern = Pattern.compile("=");

    public static String stripByteOrderMark(Result rawResult) {
        String text = rawResult.getText();
        // Only a single leading U+FEFF is removed; one later in the text is kept.
        return text.startsWith("\ufeff") ? text.substring(1) : text;
    }

    /**
     * Finds every occurrence of idPrefix and takes the text up to the next unescaped endChar, with
     * backslash escapes removed. It returns null, not an empty array, when no non-empty value is
     * found. Example: prefix "N:", end ';' and text "N:a\;b;N:c;" give ["a;b", "c"].
     */
    public static String[] findPrefixedValues(String idPrefix, String rawText, char endChar, boolean trim) {
        int length = rawText.length();
        List list = null;
        int i = 0;
        while (i < length) {
            int indexOf = rawText.indexOf(idPrefix, i);
            if (indexOf < 0) {
                break;
            }
            // The value starts right after the prefix, so the search for the end character also
            // starts there.
            int length2 = indexOf + idPrefix.length();
            int i2 = 1;
            i = length2;
            // i2 acts as a loop flag. It stays nonzero while an escaped end character has been
            // skipped and the search must go on.
            while (i2 != 0) {
                i = rawText.indexOf(endChar, i);
                if (i >= 0) {
                    int i3 = 0;
                    // Counts the backslashes just before the end character. An odd count means the
                    // end character itself is escaped. An even count, as in "\\\\;", means the
                    // backslashes escape each other and the value ends here.
                    for (int i4 = i - 1; i4 >= 0 && rawText.charAt(i4) == '\\'; i4--) {
                        i3++;
                    }
                    if (i3 % 2 != 0) {
                        // an escaped end character does not end the value
                        i++;
                    } else {
                        if (list == null) {
                            list = new ArrayList(3);
                        }
                        String substring = rawText.substring(length2, i);
                        int backslash = substring.indexOf('\\');
                        if (backslash >= 0) {
                            int length3 = substring.length();
                            StringBuilder unescaped = new StringBuilder(length3 - 1);
                            unescaped.append(substring.toCharArray(), 0, backslash);
                            boolean escaped = false;
                            for (int i5 = backslash; i5 < length3; i5++) {
                                char charAt = substring.charAt(i5);
                                // A backslash escapes whatever follows it, so a doubled backslash
                                // yields one backslash and "\;" yields ";".
                                if (!escaped && charAt == '\\') {
                                    escaped = true;
                                } else {
                                    unescaped.append(charAt);
                                    escaped = false;
                                }
                            }
                            substring = unescaped.toString();
                        }
                        if (trim) {
                            substring = substring.trim();
                        }
                        // Empty values, including ones that become empty after trimming, are
                        // skipped. A prefix followed at once by the end character adds nothing.
                        if (!substring.isEmpty()) {
                            list.add(substring);
                        }
                        // The search resumes after the end character, so the next value is found
                        // at the next prefix occurrence.
                        i++;
                        i2 = 0;
                    }
                } else {
                    // Without a closing end character the open value is discarded and the outer
                    // loop ends.
                    i = rawText.length();
                    i2 = 0;
                }
            }
        }
        if (list == null || list.isEmpty()) {
            return null;
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Returns the first value, or null when none is found; the whole text is still scanned.
     */
    public static String findFirstPrefixedValue(String prefix, String rawText, char endChar, boolean trim) {
        String[] values = findPrefixedValues(prefix, rawText, endChar, trim);
        return values == null ? null : values[0];
    }

    public abstract ParsedResult parse(Result rawResult);

    /**
     * Converts one hex digit in either case to 0–15, e.g. 'b' gives 11 and 'F' gives 15. Any other
     * character gives -1.
     */
    public static int hexDigitValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - 48;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 97 + 10;
        }
        if (c < 'A' || c > 'F') {
            return -1;
        }
        return c - 65 + 10;
    }

    /**
     * Returns null when there is no '?'. Otherwise it splits everything after the first '?' on
     * '&', then each piece once on '='. So "?a=1&b=x%3Dy&c" maps a to "1" and b to "x=y", and
     * drops c because it has no '='.
     */
    public static HashMap parseUrlParameters(String paramUrl) {
        int indexOf = paramUrl.indexOf(63);
        if (indexOf < 0) {
            return null;
        }
        HashMap hashMap = new HashMap(3);
        for (String split : ampersandPattern.split(paramUrl.substring(indexOf + 1))) {
            String[] split2 = equalsPattern.split(split, 2);
            if (split2.length == 2) {
                String name = split2[0];
                String value = split2[1];
                try {
                    String decoded;
                    try {
                        // URLDecoder turns '+' into a space. Malformed percent escapes throw
                        // IllegalArgumentException, which drops just this parameter.
                        decoded = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 support is required of every Java platform, so this path is not
                        // expected to run.
                        throw new IllegalStateException(e);
                    }
                    // A repeated name overwrites the earlier value.
                    hashMap.put(name, decoded);
                } catch (IllegalArgumentException e2) {
                    // malformed escapes: the parameter is skipped
                }
            }
        }
        return hashMap;
    }
}
