/*
 * Wraps a remote keychain service over HTTP through a single RestClient, covering consent
 * categories, per-user consent and restriction records, user creation, existence checks and
 * deletion, user counts, and server-side encryption and decryption of byte payloads. Model calls
 * send and receive JSON, while crypto and consent-key calls use protobuf bodies. Each user's
 * consent keys live in a Caffeine LoadingCache filled by reloadUserConsentKey. Successful writes
 * to that user's consents, restrictions or deletion state, and successful user deletes, drop the
 * cached entry so the next getUserConsentKey fetches fresh keys. Every request closes its Response
 * through try-with-resources, and any non-success status becomes a RemoteServiceException.
 */
package co.talvinia.sdk.keychain.client;

import co.talvinia.cerberus.restmodel.account.AuthResponseModel;
import co.talvinia.keychain.proto.Keychain;
import co.talvinia.keychain.restmodel.category.ConsentCategoryModel;
import co.talvinia.keychain.restmodel.consent.ConsentsModel;
import co.talvinia.keychain.restmodel.consent.UserConsentModel;
import co.talvinia.keychain.restmodel.deletion.UserDeletionModel;
import co.talvinia.keychain.restmodel.key.ConsentKeyModel;
import co.talvinia.keychain.restmodel.key.UserConsentKeyModel;
import co.talvinia.keychain.restmodel.restriction.RestrictionsModel;
import co.talvinia.keychain.restmodel.restriction.UserRestrictionModel;
import co.talvinia.keychain.restmodel.user.UserStatisticsModel;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.sdk.restapi.rest.RestClient;
import co.talvinia.sdk.restapi.util.HttpBuilder;
import co.talvinia.sdk.restapi.util.JsonObjectConverter;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** keychain client implementation. */
public class KeychainClient extends BaseKeychainClient {
  private static final Logger LOG = LoggerFactory.getLogger(KeychainClient.class);

  private String keychainHost;
  private int keychainPort;
  /**
   * Sent as bytes inside every crypto and consent-key request. When it is null, encrypt, decrypt
   * and key loading fail fast through checkNotNull before any request is made.
   */
  private String serviceKey;
  /**
   * Built from the auth host and service credentials, not the keychain host; every request in this
   * class goes through it.
   */
  private RestClient restClient;
  private KeychainEncryptor keychainEncryptor;
  /**
   * Maps a user id to that user's full consent key set, as loaded by reloadUserConsentKey.
   */
  private LoadingCache<String, UserConsentKeyModel> consentKeyCache;

  /**
   * Keychain host and port are only stored and exposed through the overridden getters, while the
   * auth host, port, service name and password go to the RestClient.
   */
  public KeychainClient(
      String keychainHost,
      int keychainPort,
      String authHost,
      int authPort,
      String serviceName,
      String servicePassword,
      String serviceKey,
      long keyCacheSize,
      long keyCacheExpireInSeconds) {
    this.keychainHost = keychainHost;
    this.keychainPort = keychainPort;
    this.serviceKey = serviceKey;
    restClient = new RestClient(authHost, authPort, serviceName, servicePassword);

    // The encryptor receives this client while consentKeyCache is still unassigned, because the
    // cache is built on the next statement.
    keychainEncryptor = new KeychainEncryptor(this);
    // Entries are bounded by count and expire a fixed time after loading. For example, with
    // keyCacheExpireInSeconds of 300, a user's keys are fetched again 300 seconds after they were
    // loaded, even if nothing invalidated them.
    consentKeyCache =
        Caffeine.newBuilder()
            .maximumSize(keyCacheSize)
            .expireAfterWrite(keyCacheExpireInSeconds, TimeUnit.SECONDS)
            .build(key -> reloadUserConsentKey(key));
  }

  /**
   * Synchronized so that concurrent callers on this client authenticate one at a time.
   */
  public synchronized AuthResponseModel authenticate() throws RemoteServiceException {
    return restClient.authenticate();
  }

  public KeychainEncryptor getEncryptor() {
    return keychainEncryptor;
  }

  /**
   * Fetches the global category list without a user header and maps the JSON array to models. Read
   * failures on the body are reported as RemoteServiceException.
   */
  public List<ConsentCategoryModel> getCategories() throws RemoteServiceException {
    try (Response response = restClient.get(getConsentCategoryUrl(), Optional.empty())) {
      if (response.isSuccessful()) {
        return JsonObjectConverter.fromJsonToList(
            response.body().string(), ConsentCategoryModel.class);
      } else {
        LOG.error("getCategories failed. http status code {}", response.code());
        throw new RemoteServiceException("Failed in getCategories. status code " + response.code());
      }
    } catch (IOException e) {
      LOG.error("getCategories IOException " + e.getMessage());
      throw new RemoteServiceException("IOException " + e.getMessage());
    }
  }

  /**
   * Only the consents list goes into the JSON body; the user id travels in the user-id header
   * instead.
   */
  public void setUserConsent(UserConsentModel userConsentModel) throws RemoteServiceException {
    ConsentsModel consents = new ConsentsModel();
    consents.setConsents(userConsentModel.getConsents());

    Headers headers = buildUserIdHeader(userConsentModel.getUserId());

    try (Response response =
        restClient.post(
            getUserConsentUrl(),
            HttpBuilder.buildJsonRequestBody(JsonObjectConverter.toJson(consents)),
            Optional.of(headers))) {
      // The cache is invalidated only after the server accepts the change, so a rejected write
      // leaves the cached keys in place.
      if (response.isSuccessful()) {
        invalidateCacheConsentKey(userConsentModel.getUserId());
      } else {
        LOG.error("Set user consent failed. status code " + response.code());
        throw new RemoteServiceException("Set user consent failed. status code " + response.code());
      }
    }
  }

  /**
   * The user is identified by header only, and the JSON response is decoded straight into a
   * UserConsentModel.
   */
  public UserConsentModel getUserConsent(String userId) throws RemoteServiceException {
    try (Response response =
        restClient.get(getUserConsentUrl(), Optional.of(buildUserIdHeader(userId)))) {
      if (response.isSuccessful()) {
        return JsonObjectConverter.fromJson(response.body().string(), UserConsentModel.class);
      } else {
        LOG.error("getUserConsent request failed with status {}", response.code());
        throw new RemoteServiceException("Request failed with status code " + response.code());
      }

    } catch (IOException e) {
      LOG.error("getUserConsent IOException " + e.getMessage());
      throw new RemoteServiceException("getUserConsent IOException " + e.getMessage());
    }
  }

  /**
   * Mirrors setUserConsent: only the restrictions list is serialised, and the user id goes in the
   * header.
   */
  public void setUserRestriction(UserRestrictionModel userRestrictionModel)
      throws RemoteServiceException {
    RestrictionsModel restrictions = new RestrictionsModel();
    restrictions.setRestrictions(userRestrictionModel.getRestrictions());

    Headers headers = buildUserIdHeader(userRestrictionModel.getUserId());

    try (Response response =
        restClient.post(
            getUserRestrictionUrl(),
            HttpBuilder.buildJsonRequestBody(JsonObjectConverter.toJson(restrictions)),
            Optional.of(headers))) {
      if (response.isSuccessful()) {
        // Restrictions can change which keys the user holds, so the cached key set is dropped
        // after a successful write.
        invalidateCacheConsentKey(userRestrictionModel.getUserId());
      } else {
        LOG.error("Set user restriction failed. http status code {}", response.code());
        throw new RemoteServiceException(
            "Failed in set restriction. Response code is " + response.code());
      }
    }
  }

  public UserRestrictionModel getUserRestriction(String userId) throws RemoteServiceException {
    try (Response response =
        restClient.get(getUserRestrictionUrl(), Optional.of(buildUserIdHeader(userId)))) {
      if (response.isSuccessful()) {
        return JsonObjectConverter.fromJson(response.body().string(), UserRestrictionModel.class);
      } else {
        LOG.error("Get user restriction failed. http status code {}", response.code());
        throw new RemoteServiceException(
            "Failed in get consent restriction. Response code is " + response.code());
      }
    } catch (IOException e) {
      LOG.error("get user restriction IOException {}", e.getMessage());
      throw new RemoteServiceException("get user restriction IOException " + e.getMessage());
    }
  }

  /**
   * Sends a DELETE carrying a JSON body built from getDeletionModel. For delete, the RestClient
   * takes headers before the body, unlike post.
   */
  public void setUserDeletion(UserDeletionModel userDeletionModel) throws RemoteServiceException {
    Headers headers = buildUserIdHeader(userDeletionModel.getUserId());

    try (Response response =
        restClient.delete(
            getUserDeletionUrl(),
            Optional.of(headers),
            HttpBuilder.buildJsonRequestBody(
                JsonObjectConverter.toJson(userDeletionModel.getDeletionModel())))) {
      if (response.isSuccessful()) {
        // Drops the cached keys only once the deletion request succeeds.
        invalidateCacheConsentKey(userDeletionModel.getUserId());
      } else {
        LOG.error("Set user deletion failed. http status code {}", response.code());
        throw new RemoteServiceException("Failed in set deletion. Response code is " + response.code());
      }
    }
  }

  /**
   * Issues a HEAD request. Any 2xx status means the user exists, 404 means it does not, and every
   * other status throws.
   */
  public boolean hasUser(String userId) throws RemoteServiceException {
    try (Response response =
        restClient.head(getUserExistenceCheckUrl(), Optional.of(buildUserIdHeader(userId)))) {
      if (response.isSuccessful()) {
        return true;
      } else if (response.code() == 404) {
        LOG.info("User not exists");
        return false;
      } else {
        LOG.error("Check user existence failed.  Response code is: {}", response.code());
        throw new RemoteServiceException(
            "Check user existence failed. Response code is " + response.code());
      }
    } catch (RemoteServiceException ex) {
      LOG.error("Check user existence failed. Retry failure.");
      throw new RemoteServiceException("Check user existence failed. Retry failure.");
    }
  }

  /**
   * Posts an empty JSON body, since the user id is carried only in the header. The cache is left
   * untouched.
   */
  public void createUser(String userId) throws RemoteServiceException {
    try (Response response =
        restClient.post(
            getUserCreateUrl(),
            HttpBuilder.buildJsonRequestBody(""),
            Optional.of(buildUserIdHeader(userId)))) {
      if (!response.isSuccessful()) {
        LOG.error("Create user failed. http status code {}", response.code());
        throw new RemoteServiceException("Failed in create user. response code is " + response.code());
      }
    }
  }

  public void deleteUser(String userId, boolean hardDelete) throws RemoteServiceException {
    // The hardDelete flag only selects which endpoint is called; the request itself is identical.
    HttpUrl deleteUrl = hardDelete ? getUserHardDeletUrl() : getUserSoftDeletUrl();

    try (Response response =
        restClient.delete(deleteUrl, Optional.of(buildUserIdHeader(userId)), null)) {
      if (!response.isSuccessful()) {
        LOG.error("deleteUser failed. http status code {}", response.code());
        throw new RemoteServiceException("Failed in delete user. response code is " + response.code());
      }
      // Reached only on success because the failure branch throws first.
      invalidateCacheConsentKey(userId);
    }
  }

  /**
   * Reads the statistics model and returns just its user count.
   */
  public long getUserCount() throws RemoteServiceException {
    try (Response response = restClient.get(getUserCountUrl(), Optional.empty())) {
      if (response.isSuccessful()) {
        UserStatisticsModel model =
            JsonObjectConverter.fromJson(response.body().string(), UserStatisticsModel.class);
        return model.getUserCount();
      } else {
        LOG.error("Failed to get user count. response code is {}", response.code());
        throw new RemoteServiceException("Failed in get user count. response code is " + response.code());
      }
    } catch (IOException e) {
      LOG.error("Get user count IOException {}", e.getMessage());
      throw new RemoteServiceException("IOException in get user count");
    }
  }

  /**
   * Supplies the stored host to the base class.
   */
  @Override
  public String getKeychainHost() {
    return keychainHost;
  }

  @Override
  public int getKeychainPort() {
    return keychainPort;
  }

  /**
   * Encryption happens on the server. The user id, category, service key bytes and plaintext are
   * packed into one protobuf CryptoRequest, and the data field of the response is returned. Cached
   * consent keys are not used here.
   */
  public byte[] encrypt(String userId, String category, byte[] plainText)
      throws RemoteServiceException {
    Preconditions.checkNotNull(serviceKey);

    Keychain.CryptoRequest request =
        Keychain.CryptoRequest.newBuilder()
            .setUserId(userId)
            .setConsentCategory(category)
            .setServiceKey(ByteString.copyFrom(serviceKey.getBytes()))
            .setData(ByteString.copyFrom(plainText))
            .build();

    try (Response response =
        restClient.post(
            getCryptoEncryptUrl(),
            HttpBuilder.buildProtobufRequestBody(request.toByteArray()),
            Optional.empty())) {
      if (response.isSuccessful()) {
        Keychain.CryptoResponse cryptoResponse =
            Keychain.CryptoResponse.parseFrom(response.body().bytes());
        return cryptoResponse.getData().toByteArray();
      } else {
        LOG.error("encrypt failed. http status code {}", response.code());
        throw new RemoteServiceException(
            "Failed in encrypt plain text. response code is " + response.code());
      }
    } catch (IOException e) {
      LOG.error("encrypt IOException {}", e.getMessage());
      throw new RemoteServiceException("encrypt IOException " + e.getMessage());
    }
  }

  /**
   * Mirrors encrypt byte for byte, except that it sends ciphertext to the decrypt endpoint and
   * returns the data the server decrypted.
   */
  public byte[] decrypt(String userId, String category, byte[] encryptText)
      throws RemoteServiceException {
    Preconditions.checkNotNull(serviceKey);

    Keychain.CryptoRequest request =
        Keychain.CryptoRequest.newBuilder()
            .setUserId(userId)
            .setConsentCategory(category)
            .setServiceKey(ByteString.copyFrom(serviceKey.getBytes()))
            .setData(ByteString.copyFrom(encryptText))
            .build();

    try (Response response =
        restClient.post(
            getCryptoDecryptUrl(),
            HttpBuilder.buildProtobufRequestBody(request.toByteArray()),
            Optional.empty())) {
      if (response.isSuccessful()) {
        Keychain.CryptoResponse cryptoResponse =
            Keychain.CryptoResponse.parseFrom(response.body().bytes());
        return cryptoResponse.getData().toByteArray();
      } else {
        LOG.error("decrypt failed. http status code {}", response.code());
        throw new RemoteServiceException(
            "Failed in decrypt text. response code is " + response.code());
      }
    } catch (IOException e) {
      LOG.error("decrypt IOException {}", e.getMessage());
      throw new RemoteServiceException("decrypt IOException " + e.getMessage());
    }
  }

  /**
   * Package-private entry point to the key cache. A miss, an expired entry or an invalidated entry
   * triggers reloadUserConsentKey.
   */
  UserConsentKeyModel getUserConsentKey(String userId) throws RemoteServiceException {
    try {
      return consentKeyCache.get(userId);
    } catch (CompletionException e) {
      if (e.getCause() instanceof RemoteServiceException) {
        throw (RemoteServiceException) e.getCause();
      }
      throw e;
    }
  }

  private void invalidateCacheConsentKey(String userId) {
    consentKeyCache.invalidate(userId);
  }

  /**
   * Runs only as the cache loader. Its result is stored until it expires or is invalidated, so a
   * successful response with an empty key list is cached as an empty set.
   */
  private UserConsentKeyModel reloadUserConsentKey(String userId) throws RemoteServiceException {
    Preconditions.checkNotNull(serviceKey);

    Keychain.ConsentKeyRequest request =
        Keychain.ConsentKeyRequest.newBuilder()
            .setUserId(userId)
            .setServiceKey(ByteString.copyFrom(serviceKey.getBytes()))
            .build();

    try (Response response =
        restClient.post(
            getConsentKeyUrl(),
            HttpBuilder.buildProtobufRequestBody(request.toByteArray()),
            Optional.of(buildUserIdHeader(userId)))) {
      if (response.isSuccessful()) {
        Keychain.ConsentKeyResponse keyResponse =
            Keychain.ConsentKeyResponse.parseFrom(response.body().bytes());
        // Each protobuf key becomes a ConsentKeyModel holding its category, generation and raw key
        // bytes. Collecting into a Set merges entries that ConsentKeyModel's equality treats as
        // equal.
        Set<ConsentKeyModel> keys =
            keyResponse
                .getKeysList()
                .stream()
                .map(
                    key ->
                        new ConsentKeyModel(
                            key.getKeyCategory(),
                            key.getKeyGeneration(),
                            key.getKey().toByteArray()))
                .collect(Collectors.toSet());
        UserConsentKeyModel responseModel = new UserConsentKeyModel();
        responseModel.setUserId(userId);
        responseModel.setKeys(keys);
        return responseModel;
      } else {
        LOG.error("Get user consent key failed. http status code {}", response.code());
        throw new RemoteServiceException(
            "Failed in get user consent key. response code is " + response.code());
      }
    } catch (IOException e) {
      LOG.error("getUserConsentKey IOException {}", e.getMessage());
      throw new RemoteServiceException("getUserConsentKey IOException " + e.getMessage());
    }
  }

  /**
   * Guava's ImmutableMap rejects null values, so a null userId fails here with
   * NullPointerException before any request is sent.
   */
  private Headers buildUserIdHeader(String userId) {
    return HttpBuilder.buildHttpHeaders(ImmutableMap.<String, String>builder().put("user-id", userId).build());
  }
}
