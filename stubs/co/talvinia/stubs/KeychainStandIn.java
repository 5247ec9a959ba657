/*
 * Serves users, consents, restrictions and consent keys from in-memory maps over HTTP. Each
 * request first needs a bearer token that the given AuthStandIn issued; the method and path then
 * select a JSON route or a protobuf route for keys and encrypt/decrypt. Keys are given or used
 * only when the request's service key matches and the user granted the category without
 * restricting it. A key is made on first use and remade with the next generation after a deletion
 * clears its bytes. Any failed check ends the request with a bare status code through Refusal.
 */
package co.talvinia.stubs;

import co.talvinia.keychain.proto.Keychain;
import co.talvinia.keychain.restmodel.category.ConsentCategoryModel;
import co.talvinia.keychain.restmodel.consent.ConsentModel;
import co.talvinia.keychain.restmodel.consent.ConsentsModel;
import co.talvinia.keychain.restmodel.consent.UserConsentModel;
import co.talvinia.keychain.restmodel.deletion.DeletionModel;
import co.talvinia.keychain.restmodel.key.ConsentKeyModel;
import co.talvinia.keychain.restmodel.restriction.RestrictionModel;
import co.talvinia.keychain.restmodel.restriction.RestrictionsModel;
import co.talvinia.keychain.restmodel.restriction.UserRestrictionModel;
import co.talvinia.keychain.restmodel.user.UserStatisticsModel;
import co.talvinia.sdk.restapi.util.JsonObjectConverter;
import co.talvinia.security.RandomGenerator;
import co.talvinia.security.crypto.AesHandlerV1;
import co.talvinia.security.exception.EncryptionException;
import co.talvinia.security.key.Key;
import co.talvinia.security.key.KeySpec;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the keychain service, not the real one: a small working replacement that keeps
 * users, consents, restrictions and consent keys in memory and does the crypto with AesHandlerV1.
 * Users are named by the user-id header, or by the protobuf request.
 */
public class KeychainStandIn implements HttpHandler {

  private final AuthStandIn auth;
  private final List<String> categories;
  private final String serviceKey;
  private final RandomGenerator random = new RandomGenerator();
  private final AesHandlerV1 aesHandler = new AesHandlerV1();

  /** User id to whether the user is soft-deleted. */
  private final Map<String, Boolean> users = new HashMap<>();
  private final Map<String, Map<String, Boolean>> consents = new HashMap<>();
  private final Map<String, Map<String, Boolean>> restrictions = new HashMap<>();
  /** A destroyed key keeps its generation with null bytes, so the next one counts on from it. */
  private final Map<String, Map<String, ConsentKeyModel>> keys = new HashMap<>();

  public KeychainStandIn(AuthStandIn auth, List<String> categories, String serviceKey) {
    this.auth = auth;
    this.categories = categories;
    this.serviceKey = serviceKey;
  }

  /**
   * Synchronized, so requests run one at a time and the plain HashMaps below are never touched by
   * two requests at once.
   */
  @Override
  public synchronized void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      byte[] answer;
      try {
        answer = answer(exchange);
      } catch (Refusal refusal) {
        exchange.sendResponseHeaders(refusal.status, -1);
        return;
      }
      boolean empty = answer == null || answer.length == 0;
      exchange.sendResponseHeaders(200, empty ? -1 : answer.length);
      if (!empty) {
        exchange.getResponseBody().write(answer);
      }
    }
  }

  private byte[] answer(HttpExchange exchange) throws IOException {
    check(auth.issued(exchange.getRequestHeaders().getFirst("Authorization")), 401);
    byte[] body = exchange.getRequestBody().readAllBytes();
    String json = new String(body, StandardCharsets.UTF_8);
    String userId = exchange.getRequestHeaders().getFirst("user-id");
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    switch (route) {
      case "GET /api/v1/consentcategory":
        return json(categories.stream().map(ConsentCategoryModel::new).collect(Collectors.toList()));
      case "POST /api/v1/consents/":
        record(consents, userId, JsonObjectConverter.fromJson(json, ConsentsModel.class).getConsents()
            .stream().collect(Collectors.toMap(ConsentModel::getCategoryTitle, ConsentModel::getGranted)));
        return null;
      case "GET /api/v1/consents/":
        return json(new UserConsentModel(userId, read(consents, userId).entrySet().stream()
            .map(entry -> new ConsentModel(entry.getKey(), entry.getValue())).collect(Collectors.toSet())));
      case "POST /api/v1/restrictions/":
        record(restrictions, userId, JsonObjectConverter.fromJson(json, RestrictionsModel.class).getRestrictions()
            .stream().collect(Collectors.toMap(RestrictionModel::getCategoryTitle, RestrictionModel::getRestricted)));
        return null;
      case "GET /api/v1/restrictions/":
        return json(new UserRestrictionModel(userId, read(restrictions, userId).entrySet().stream()
            .map(entry -> new RestrictionModel(entry.getKey(), entry.getValue())).collect(Collectors.toSet())));
      case "DELETE /api/v1/deletions/":
        checkUser(userId);
        for (String category : JsonObjectConverter.fromJson(json, DeletionModel.class).getDeletionCategoryTitles()) {
          check(categories.contains(category), 400);
          keys.getOrDefault(userId, Map.of()).computeIfPresent(category, (title, key) -> {
            key.setKey(null);
            return key;
          });
        }
        return null;
      case "POST /api/v1/users/user":
        check(userId != null && !users.containsKey(userId), 409);
        users.put(userId, false);
        return null;
      case "HEAD /api/v1/users/user":
        checkUser(userId);
        return null;
      case "DELETE /api/v1/users/user/soft":
        checkUser(userId);
        users.put(userId, true);
        return null;
      case "DELETE /api/v1/users/user/hard":
        check(users.remove(userId) != null, 404);
        consents.remove(userId);
        restrictions.remove(userId);
        keys.remove(userId);
        return null;
      case "GET /api/v1/users/count":
        long deleted = users.values().stream().filter(softDeleted -> softDeleted).count();
        return json(new UserStatisticsModel(users.size() - deleted, deleted));
      case "POST /api/v1/keys/key":
        return consentKeys(Keychain.ConsentKeyRequest.parseFrom(body)).toByteArray();
      case "POST /api/v1/crypto/encrypt":
      case "POST /api/v1/crypto/decrypt":
        return crypto(Keychain.CryptoRequest.parseFrom(body), route.endsWith("encrypt")).toByteArray();
      default:
        throw new Refusal(404);
    }
  }

  private Keychain.ConsentKeyResponse consentKeys(Keychain.ConsentKeyRequest request) {
    check(request.getServiceKey().toStringUtf8().equals(serviceKey), 403);
    checkUser(request.getUserId());
    Keychain.ConsentKeyResponse.Builder response = Keychain.ConsentKeyResponse.newBuilder();
    for (String category : categories) {
      if (allowed(request.getUserId(), category)) {
        ConsentKeyModel key = keyFor(request.getUserId(), category);
        response.addKeys(Keychain.ConsentKey.newBuilder()
            .setKeyCategory(category)
            .setKeyGeneration(key.getKeyGeneration())
            .setKey(ByteString.copyFrom(key.getKey())));
      }
    }
    return response.build();
  }

  private Keychain.CryptoResponse crypto(Keychain.CryptoRequest request, boolean encrypt) {
    check(request.getServiceKey().toStringUtf8().equals(serviceKey), 403);
    checkUser(request.getUserId());
    String category = request.getConsentCategory();
    check(allowed(request.getUserId(), category), 403);
    ConsentKeyModel keyModel = keyFor(request.getUserId(), category);
    Key key = Key.from(new KeySpec(category, keyModel.getKeyGeneration().byteValue()), keyModel.getKey());
    byte[] data = request.getData().toByteArray();
    try {
      data = encrypt ? aesHandler.encrypt(data, key) : aesHandler.decrypt(data, key);
    } catch (EncryptionException e) {
      throw new Refusal(400);
    }
    return Keychain.CryptoResponse.newBuilder().setData(ByteString.copyFrom(data)).build();
  }

  /** A key is given for a category that the user granted and that is not restricted. */
  private boolean allowed(String userId, String category) {
    return consents.getOrDefault(userId, Map.of()).getOrDefault(category, false)
        && !restrictions.getOrDefault(userId, Map.of()).getOrDefault(category, false);
  }

  private ConsentKeyModel keyFor(String userId, String category) {
    ConsentKeyModel key = keys.computeIfAbsent(userId, id -> new HashMap<>())
        .computeIfAbsent(category, title -> new ConsentKeyModel(title, 0L, null));
    if (key.getKey() == null) {
      key.setKeyGeneration(key.getKeyGeneration() + 1);
      key.setKey(random.generate(32));
    }
    return key;
  }

  private void record(Map<String, Map<String, Boolean>> store, String userId, Map<String, Boolean> flags) {
    checkUser(userId);
    check(categories.containsAll(flags.keySet()), 400);
    store.computeIfAbsent(userId, id -> new HashMap<>()).putAll(flags);
  }

  private Map<String, Boolean> read(Map<String, Map<String, Boolean>> store, String userId) {
    checkUser(userId);
    return store.getOrDefault(userId, Map.of());
  }

  private void checkUser(String userId) {
    check(Boolean.FALSE.equals(users.get(userId)), 404);
  }

  private static void check(boolean condition, int status) {
    if (!condition) {
      throw new Refusal(status);
    }
  }

  private static byte[] json(Object model) {
    return JsonObjectConverter.toJson(model).getBytes(StandardCharsets.UTF_8);
  }

  private static class Refusal extends RuntimeException {
    private final int status;

    Refusal(int status) {
      this.status = status;
    }
  }
}
