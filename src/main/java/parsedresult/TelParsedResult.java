/*
 * Holds a telephone number and its query text. getDisplayResult() renders the number and the title, and this
 * constructor always leaves the title null.
 */
package parsedresult;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public final class TelParsedResult extends ParsedResult {
    public final String number;
    public final String query;
    public final String title;

    public TelParsedResult(String number, String query) {
        super(ParsedResultType.TEL);
        this.number = number;
        this.query = query;
        this.title = null;
    }

    @Override
    public final String getDisplayResult() {
        // The query is never part of the rendered text.
        StringBuilder result = new StringBuilder(20);
        ParsedResult.maybeAppend(this.number, result);
        ParsedResult.maybeAppend(this.title, result);
        return result.toString();
    }
}
