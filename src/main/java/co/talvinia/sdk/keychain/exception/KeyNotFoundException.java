/*
 * Signals that a user has no consent key for a requested category.
 */
package co.talvinia.sdk.keychain.exception;

public class KeyNotFoundException extends SdkException {

  public KeyNotFoundException(String message) {
    super(message);
  }
}
