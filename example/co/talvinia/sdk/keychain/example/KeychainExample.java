/*
 * Walks one generated user through every keychain SDK call with a blocking client, then repeats a
 * shorter pass with an async client built from the same builder, printing each step through show.
 * The first two category titles the service lists become the granted and the restricted category,
 * so the service must list at least two. The blocking pass depends on its order: both consents
 * come before the restriction, local encryption comes before the deletion of the granted category,
 * and the soft delete comes before the hard one. Each async call is joined with get before the
 * next step starts.
 */
package co.talvinia.sdk.keychain.example;

import co.talvinia.keychain.restmodel.category.ConsentCategoryModel;
import co.talvinia.keychain.restmodel.deletion.DeletionModel;
import co.talvinia.keychain.restmodel.deletion.UserDeletionModel;
import co.talvinia.sdk.keychain.KeychainSdk;
import co.talvinia.sdk.keychain.client.AsyncKeychainClient;
import co.talvinia.sdk.keychain.client.KeychainClient;
import co.talvinia.sdk.keychain.client.KeychainEncryptor;
import co.talvinia.sdk.keychain.util.ConsentBuilder;
import co.talvinia.sdk.keychain.util.RestrictionBuilder;
import co.talvinia.security.exception.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Runs every SDK job against a keychain service and its auth server, by default the stand-ins on
 * this machine. Settings are system properties: keychain.host, keychain.port, auth.host,
 * auth.port, service.name, service.password and service.key.
 */
public class KeychainExample {

  public static void main(String[] args) throws Exception {
    // The builder is kept, not only the client, because buildAsync later makes the async client
    // from the same settings.
    KeychainSdk.KeychainSdkBuilder builder = KeychainSdk.builder()
        .keychainHost(System.getProperty("keychain.host", "localhost"))
        .keychainPort(Integer.getInteger("keychain.port", 8080))
        .authHost(System.getProperty("auth.host", "localhost"))
        .authPort(Integer.getInteger("auth.port", 8081))
        .serviceName(System.getProperty("service.name", "example-service"))
        .servicePassword(System.getProperty("service.password", "example-password"))
        .serviceKey(System.getProperty("service.key", "example-service-key"));

    KeychainClient client = builder.build();
    show("authenticate: token", client.authenticate().getToken());
    List<String> categories = titles(client.getCategories());
    show("categories", categories);
    // get(0) and get(1) throw IndexOutOfBoundsException when fewer than two categories come back.
    String granted = categories.get(0);
    String restricted = categories.get(1);

    // A random UUID gives each run a new user id.
    String userId = "user-" + UUID.randomUUID();
    client.createUser(userId);
    show("createUser " + userId + ", hasUser", client.hasUser(userId));
    client.setUserConsent(ConsentBuilder.buildUserConsent(userId, granted, true));
    client.setUserConsent(ConsentBuilder.buildUserConsent(userId, restricted, true));
    show("consents", client.getUserConsent(userId).getConsents());
    // The user keeps consent in the restricted category, yet this restriction makes the local
    // encryption below throw.
    client.setUserRestriction(RestrictionBuilder.buildUserRestriction(userId, restricted, true));
    show("restrictions", client.getUserRestriction(userId).getRestrictions());

    KeychainEncryptor encryptor = client.getEncryptor();
    byte[] sealedText = encryptor.encrypt(userId, granted, "Hello, keychain");
    show("local String round trip", encryptor.decryptToString(userId, granted, sealedText));
    // Each value must be read back with the decrypt method of its own type; 42 is sealed as an int
    // and read with decryptToInt.
    byte[] sealedNumber = encryptor.encrypt(userId, granted, 42);
    show("local int round trip", encryptor.decryptToInt(userId, granted, sealedNumber));
    // Sealed by the service and opened locally with the encryptor, so the two sides read one
    // format.
    byte[] sealedRemotely = client.encrypt(userId, granted, bytes("sealed by the service"));
    show("encrypted at the service, decrypted locally",
        text(encryptor.decryptToBytes(userId, granted, sealedRemotely)));
    // The catch is the expected path; if encryption succeeded, nothing would print for this step.
    try {
      encryptor.encrypt(userId, restricted, "not allowed");
    } catch (EncryptionException e) {
      show("local encryption in the restricted category", e.getMessage());
    }

    // Deleting the granted category's data makes the earlier sealedText unreadable below.
    client.setUserDeletion(new UserDeletionModel(userId, new DeletionModel(Set.of(granted))));
    try {
      encryptor.decryptToString(userId, granted, sealedText);
    } catch (EncryptionException e) {
      show("local decryption after the deletion", e.getMessage());
    }
    show("user count", client.getUserCount());
    // A soft delete already makes hasUser false; the hard delete that follows still succeeds on
    // the same id.
    client.deleteUser(userId, false);
    show("soft delete, hasUser", client.hasUser(userId));
    client.deleteUser(userId, true);
    show("hard delete, user count", client.getUserCount());

    // Each Async call returns a future, and get blocks until it finishes, rethrowing a failure as
    // ExecutionException.
    AsyncKeychainClient async = builder.buildAsync();
    String asyncUserId = "user-" + UUID.randomUUID();
    show("async authenticate: token", async.authenticateAsync().get().getToken());
    show("async categories", titles(async.getConsentCategoriesAsync().get()));
    async.createUserAsync(asyncUserId).get();
    async.setUserConsentAsync(ConsentBuilder.buildUserConsent(asyncUserId, granted, true)).get();
    show("async consents", async.getUserConsentAsync(asyncUserId).get().getConsents());
    async.setUserRestrictionAsync(
        RestrictionBuilder.buildUserRestriction(asyncUserId, granted, false)).get();
    show("async restrictions", async.getUserRestrictionAsync(asyncUserId).get().getRestrictions());
    byte[] sealedAsync = async.encryptAsync(asyncUserId, granted, bytes("sealed async")).get();
    show("async encrypt and decrypt at the service",
        text(async.decryptAsync(asyncUserId, granted, sealedAsync).get()));
    async.setUserDeletionAsync(
        new UserDeletionModel(asyncUserId, new DeletionModel(Set.of(granted)))).get();
    show("async user count", async.getUserCountAsync().get());
    async.deleteUserAsync(asyncUserId, false).get();
    async.deleteUserAsync(asyncUserId, true).get();
    show("async soft and hard delete, user count", async.getUserCountAsync().get());
  }

  private static List<String> titles(List<ConsentCategoryModel> categories) {
    return categories.stream().map(ConsentCategoryModel::getTitle).collect(Collectors.toList());
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static String text(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static void show(String job, Object result) {
    System.out.println(job + ": " + result);
  }
}
