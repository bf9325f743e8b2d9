/*
 * Holds a telephone number and its query text. c() renders the number and the title, and this
 * constructor always leaves the title null.
 */
package parsedresult;

import parsedresult.q_2;

public final class TelParsedResult extends l1.b {
    public final String number;
    public final String query;
    public final String title;

    public TelParsedResult(String number, String query) {
        super(1, q_2.TEL);
        this.number = number;
        this.query = query;
        this.title = null;
    }

    @Override
    public final String c() {
        // The query is never part of the rendered text.
        StringBuilder result = new StringBuilder(20);
        l1.b.d(this.number, result);
        l1.b.d(this.title, result);
        return result.toString();
    }
}
