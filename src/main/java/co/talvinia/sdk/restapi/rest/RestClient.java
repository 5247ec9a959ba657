/*
 * Sends requests to the keychain service through one shared OkHttpClient. authenticate posts the
 * service name and password as JSON to the auth server and keeps the returned token; get, post,
 * delete and head all go through send, which adds that token as the Authorization header.
 * IOExceptions become RemoteServiceException, but an error status on a keychain call is returned
 * in the Response, which the caller must close.
 */
package co.talvinia.sdk.restapi.rest;

import co.talvinia.cerberus.restmodel.account.AuthResponseModel;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.sdk.restapi.util.HttpBuilder;
import co.talvinia.sdk.restapi.util.JsonObjectConverter;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Optional;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends keychain requests with the service's bearer token, signing in at the auth server first
 * when no token is held yet.
 */
public class RestClient {

  private static final String AUTH_ENDPOINT = "api/v1/account/authenticate";

  private final OkHttpClient httpClient = new OkHttpClient();
  private final String authHost;
  private final int authPort;
  private final String serviceName;
  private final String servicePassword;
  /**
   * volatile makes a token stored by one thread visible to others; two threads that both find it
   * null each authenticate, and the later token wins.
   */
  private volatile String token;

  public RestClient(String authHost, int authPort, String serviceName, String servicePassword) {
    this.authHost = authHost;
    this.authPort = authPort;
    this.serviceName = serviceName;
    this.servicePassword = servicePassword;
  }

  public AuthResponseModel authenticate() throws RemoteServiceException {
    String credentials = JsonObjectConverter.toJson(
        ImmutableMap.of("serviceName", serviceName, "servicePassword", servicePassword));
    Request request = new Request.Builder()
        .url(HttpBuilder.buildHttpUrl(authHost, authPort, AUTH_ENDPOINT))
        .post(HttpBuilder.buildJsonRequestBody(credentials))
        .build();
    // The body is read inside the try, since closing the response releases it.
    try (Response response = execute(request)) {
      if (!response.isSuccessful()) {
        throw new RemoteServiceException("Authentication failed. status code " + response.code());
      }
      AuthResponseModel authResponse =
          JsonObjectConverter.fromJson(response.body().string(), AuthResponseModel.class);
      // Replaces any earlier token; a failed sign-in leaves the old one in place.
      token = authResponse.getToken();
      return authResponse;
    } catch (IOException e) {
      throw new RemoteServiceException("Authentication IOException " + e.getMessage());
    }
  }

  public Response get(HttpUrl url, Optional<Headers> headers) throws RemoteServiceException {
    return send("GET", url, headers, null);
  }

  public Response post(HttpUrl url, RequestBody body, Optional<Headers> headers)
      throws RemoteServiceException {
    return send("POST", url, headers, body);
  }

  public Response delete(HttpUrl url, Optional<Headers> headers, RequestBody body)
      throws RemoteServiceException {
    return send("DELETE", url, headers, body);
  }

  public Response head(HttpUrl url, Optional<Headers> headers) throws RemoteServiceException {
    return send("HEAD", url, headers, null);
  }

  /**
   * GET and HEAD pass a null body, because OkHttp's method() rejects a body on those and requires
   * one on POST.
   */
  private Response send(String method, HttpUrl url, Optional<Headers> headers, RequestBody body)
      throws RemoteServiceException {
    if (token == null) {
      authenticate();
    }
    Request.Builder request = new Request.Builder().url(url).method(method, body);
    // headers() replaces every header set so far, so it must run before the Authorization header
    // is added, and a caller's own Authorization is overwritten on the next line.
    headers.ifPresent(request::headers);
    request.header("Authorization", "Bearer " + token);
    return execute(request.build());
  }

  private Response execute(Request request) throws RemoteServiceException {
    try {
      return httpClient.newCall(request).execute();
    } catch (IOException e) {
      throw new RemoteServiceException(request.method() + " " + request.url() + " failed. " + e.getMessage());
    }
  }
}
