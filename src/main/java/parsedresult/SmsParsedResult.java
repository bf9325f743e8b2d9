/*
 * Holds an SMS target: one or more numbers with an optional subject and body. c() renders them as
 * display text.
 */
package parsedresult;

import parsedresult.q_2;

public final class SmsParsedResult extends l1.b {
    public final String[] numbers;
    public final String subject;
    public final String body;

    /**
     * Wraps the single number in an array and leaves the subject null.
     */
    public SmsParsedResult(String number, String body) {
        super(1, q_2.SMS);
        this.numbers = new String[]{number};
        this.subject = null;
        this.body = body;
    }

    public SmsParsedResult(String[] numbers, String subject, String body) {
        super(1, q_2.SMS);
        this.numbers = numbers;
        this.subject = subject;
        this.body = body;
    }

    @Override
    public final String c() {
        // Passes numbers, subject and body, in that order, to the superclass helpers with one
        // shared builder.
        StringBuilder result = new StringBuilder(100);
        l1.b.e(this.numbers, result);
        l1.b.d(this.subject, result);
        l1.b.d(this.body, result);
        return result.toString();
    }
}
