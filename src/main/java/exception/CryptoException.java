/*
 * A wrong password or bad input to the decryption, with an optional code.
 */
package exception;

public class CryptoException extends Exception {
    public final int code;

    public CryptoException(String message) {
        this(message, -1);
    }

    public CryptoException(String message, int code) {
        super(message);
        this.code = code;
    }
}
