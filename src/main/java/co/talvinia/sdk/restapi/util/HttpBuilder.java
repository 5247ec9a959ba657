/*
 * Builds OkHttp URLs, request bodies and header sets for the REST layer, with both media types
 * created once.
 */
package co.talvinia.sdk.restapi.util;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class HttpBuilder {

  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  private static final MediaType PROTOBUF = MediaType.get("application/x-protobuf");

  /**
   * Always plain http; pathSegments is split on slashes, so "api/v1/account/authenticate" yields
   * four segments.
   */
  public static HttpUrl buildHttpUrl(String host, int port, String pathSegments) {
    return new HttpUrl.Builder()
        .scheme("http")
        .host(host)
        .port(port)
        .addPathSegments(pathSegments)
        .build();
  }

  public static RequestBody buildJsonRequestBody(String json) {
    return RequestBody.create(json, JSON);
  }

  public static RequestBody buildProtobufRequestBody(byte[] bytes) {
    return RequestBody.create(bytes, PROTOBUF);
  }

  /**
   * Headers.of copies the map and rejects null names or values.
   */
  public static Headers buildHttpHeaders(Map<String, String> headers) {
    return Headers.of(headers);
  }
}
