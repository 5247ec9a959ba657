/*
 * Checked failure of a call to the auth or keychain service.
 */
package co.talvinia.sdk.restapi.exception;

public class RemoteServiceException extends Exception {

  public RemoteServiceException(String message) {
    super(message);
  }
}
