package measure;

/**
 * User slot of a meter memory; {@link #code} is the user byte sent in the meter frames.
 */
public enum ResultSource {
    CurrentUser,
    User1,
    User2,
    User3,
    User4,
    AllUser;

    public final int code;

    ResultSource() {
        this.code = ordinal();
    }
}
