/*
 * Contract for a versioned cipher: encrypt returns bytes that the same handler's decrypt turns
 * back into plaintext, given the same key.
 */
package co.talvinia.security.crypto;

import co.talvinia.security.exception.EncryptionException;
import co.talvinia.security.key.Key;

public interface CipherHandler {

  byte getVersion();

  byte[] encrypt(byte[] plaintext, Key key);

  byte[] decrypt(byte[] ciphertext, Key key) throws EncryptionException;
}
