/*
 * Base checked exception for keychain SDK errors, carrying only a message.
 */
package co.talvinia.sdk.keychain.exception;

public class SdkException extends Exception {

  public SdkException(String message) {
    super(message);
  }
}
