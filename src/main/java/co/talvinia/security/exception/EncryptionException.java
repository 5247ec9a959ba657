/*
 * Checked failure of encryption work; the cipher-specific exceptions extend it.
 */
package co.talvinia.security.exception;

public class EncryptionException extends Exception {

  public EncryptionException(String message) {
    super(message);
  }
}
