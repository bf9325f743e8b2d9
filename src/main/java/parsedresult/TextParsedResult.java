/*
 * Wraps plain text as a result whose display text is that text unchanged.
 */
package parsedresult;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public final class TextParsedResult extends ParsedResult {
    public final String text;

    public TextParsedResult(String text) {
        super(ParsedResultType.TEXT);
        this.text = text;
    }

    @Override
    public final String getDisplayResult() {
        return this.text;
    }
}
