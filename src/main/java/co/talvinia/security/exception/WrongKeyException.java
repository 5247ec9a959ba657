/*
 * An EncryptionException for ciphertext sealed under another key version than the key supplied.
 */
package co.talvinia.security.exception;

public class WrongKeyException extends EncryptionException {

  public WrongKeyException(String message) {
    super(message);
  }
}
