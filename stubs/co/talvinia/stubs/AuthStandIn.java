package co.talvinia.stubs;

import co.talvinia.cerberus.restmodel.account.AuthResponseModel;
import co.talvinia.sdk.restapi.util.JsonObjectConverter;
import co.talvinia.security.RandomGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the auth (sign-in) server, not the real one: it gives a fresh random token to the
 * one service name and password it was started with, and 401 to anything else.
 */
public class AuthStandIn implements HttpHandler {

  private final String serviceName;
  private final String servicePassword;
  private final RandomGenerator random = new RandomGenerator();
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();

  public AuthStandIn(String serviceName, String servicePassword) {
    this.serviceName = serviceName;
    this.servicePassword = servicePassword;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<?, ?> credentials = JsonObjectConverter.fromJson(body, Map.class);
      if (!exchange.getRequestMethod().equals("POST") || credentials == null
          || !serviceName.equals(credentials.get("serviceName"))
          || !servicePassword.equals(credentials.get("servicePassword"))) {
        exchange.sendResponseHeaders(401, -1);
        return;
      }
      String token = random.generateAndHexEncode(32);
      tokens.add(token);
      byte[] answer = JsonObjectConverter.toJson(new AuthResponseModel(token))
          .getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
    }
  }

  /** Whether an Authorization header carries a token this stand-in issued. */
  boolean issued(String authorization) {
    return authorization != null && authorization.startsWith("Bearer ")
        && tokens.contains(authorization.substring("Bearer ".length()));
  }
}
