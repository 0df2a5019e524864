/*
 * Decrypts a stream of bytes in place, in the order they come.
 */
package crypto;

import exception.CryptoException;

public interface Decryptor {
    int decrypt(byte[] b, int off, int len) throws CryptoException;
}
