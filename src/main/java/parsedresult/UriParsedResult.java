package parsedresult;

import java.util.regex.Pattern;

import parsedresult.q_2;

public final class UriParsedResult extends l1.b {
    public final String title;
    public final String uri;

    static {
        Pattern.compile(":/*([^/@]+)@[^/]+");
    }

    public UriParsedResult(String uri, String title) {
        super(1, q_2.URI);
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
    public final String c() {
        StringBuilder result = new StringBuilder(30);
        l1.b.d(this.title, result);
        l1.b.d(this.uri, result);
        return result.toString();
    }
}
