package parsedresult;

import java.util.regex.Pattern;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public final class UriParsedResult extends ParsedResult {
    public final String title;
    public final String uri;

    static {
        Pattern.compile(":/*([^/@]+)@[^/]+");
    }

    public UriParsedResult(String uri, String title) {
        super(ParsedResultType.URI);
        uri = uri.trim();
        int indexOf = uri.indexOf(58);
        if (indexOf >= 0) {
            indexOf++;
            int indexOf2 = uri.indexOf(47, indexOf);
            if (indexOf2 < 0) {
                indexOf2 = uri.length();
            }
            // indexOf2 now holds the length of the text between the colon and the next slash, or
            // the end of the text.
            indexOf2 -= indexOf;
            // digits right after the colon are a port, so the scheme is still missing
            boolean isPort = false;
            if (indexOf2 > 0) {
                int i = indexOf2 + indexOf;
                isPort = uri.length() >= i && ResultParser.digitPattern.matcher(uri.subSequence(indexOf, i)).matches();
            }
            if (isPort) {
                uri = "http://" + uri;
            }
        } else {
            uri = "http://" + uri;
        }
        this.uri = uri;
        this.title = title;
    }

    @Override
    public final String getDisplayResult() {
        StringBuilder result = new StringBuilder(30);
        ParsedResult.maybeAppend(this.title, result);
        ParsedResult.maybeAppend(this.uri, result);
        return result.toString();
    }
}
