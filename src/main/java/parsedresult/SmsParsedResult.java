/*
 * Holds an SMS target: one or more numbers with an optional subject and body. getDisplayResult() renders them as
 * display text.
 */
package parsedresult;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public final class SmsParsedResult extends ParsedResult {
    public final String[] numbers;
    public final String subject;
    public final String body;

    /**
     * Wraps the single number in an array and leaves the subject null.
     */
    public SmsParsedResult(String number, String body) {
        super(ParsedResultType.SMS);
        this.numbers = new String[]{number};
        this.subject = null;
        this.body = body;
    }

    public SmsParsedResult(String[] numbers, String subject, String body) {
        super(ParsedResultType.SMS);
        this.numbers = numbers;
        this.subject = subject;
        this.body = body;
    }

    @Override
    public final String getDisplayResult() {
        // Passes numbers, subject and body, in that order, to the superclass helpers with one
        // shared builder.
        StringBuilder result = new StringBuilder(100);
        ParsedResult.maybeAppend(this.numbers, result);
        ParsedResult.maybeAppend(this.subject, result);
        ParsedResult.maybeAppend(this.body, result);
        return result.toString();
    }
}
