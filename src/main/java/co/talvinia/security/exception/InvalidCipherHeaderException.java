/*
 * An EncryptionException for ciphertext whose header is too short or unrecognised.
 */
package co.talvinia.security.exception;

public class InvalidCipherHeaderException extends EncryptionException {

  public InvalidCipherHeaderException(String message) {
    super(message);
  }
}
