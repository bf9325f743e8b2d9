/*
 * Checked exception holding only a message, which is passed straight to Exception.
 */
package coding.galois;

public final class GaloisException extends Exception {
    public GaloisException(String str) {
        super(str);
    }
}
