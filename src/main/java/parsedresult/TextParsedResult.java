/*
 * Wraps plain text as a result whose display text is that text unchanged.
 */
package parsedresult;

import parsedresult.q_2;

public final class TextParsedResult extends l1.b {
    public final String text;

    public TextParsedResult(String text) {
        super(1, q_2.TEXT);
        this.text = text;
    }

    @Override
    public final String c() {
        return this.text;
    }
}
