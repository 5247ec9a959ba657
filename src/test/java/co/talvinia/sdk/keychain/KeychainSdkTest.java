/*
 * Runs the SDK end to end against in-process auth and keychain HTTP servers from StandIns, started
 * once for the whole class. One blocking and one async client share those servers, and most tests
 * make a fresh user through newUser, who has consented to marketing only, so their data stays
 * apart. The tests cover sign-in, categories, consents, restrictions, deletion of a category's
 * data, user management, sealing every supported type, error mapping, key-cache invalidation and
 * async failure. managesUsers compares exact user counts, so it assumes no other test creates
 * users while it runs.
 */
package co.talvinia.sdk.keychain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.talvinia.keychain.restmodel.category.ConsentCategoryModel;
import co.talvinia.keychain.restmodel.consent.ConsentModel;
import co.talvinia.keychain.restmodel.deletion.DeletionModel;
import co.talvinia.keychain.restmodel.deletion.UserDeletionModel;
import co.talvinia.keychain.restmodel.restriction.RestrictionModel;
import co.talvinia.sdk.keychain.client.AsyncKeychainClient;
import co.talvinia.sdk.keychain.client.KeychainClient;
import co.talvinia.sdk.keychain.client.KeychainEncryptor;
import co.talvinia.sdk.keychain.util.ConsentBuilder;
import co.talvinia.sdk.keychain.util.RestrictionBuilder;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.security.exception.EncryptionException;
import co.talvinia.stubs.StandIns;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeychainSdkTest {

  /**
   * listsCategories expects the titles in exactly this order, as passed to StandIns.start.
   */
  private static final String MARKETING = "marketing";
  private static final String ANALYTICS = "analytics";
  /**
   * Index 0 is the auth server and index 1 the keychain server; builder reads their actual ports
   * back.
   */
  private static List<HttpServer> servers;
  private static KeychainClient client;
  private static AsyncKeychainClient async;

  /**
   * UTF-8 bytes of a fixed text, used as the payload by the encryption tests.
   */
  private final byte[] data = "personal data".getBytes(StandardCharsets.UTF_8);

  @BeforeAll
  static void startStandIns() throws Exception {
    // The categories and the service name, password and key here must match what builder sends.
    servers = StandIns.start(0, 0, List.of(MARKETING, ANALYTICS), "service", "password", "service-key");
    client = builder("password").build();
    // threadPoolSize(2) is the only setting that differs from the blocking client.
    async = builder("password").threadPoolSize(2).buildAsync();
  }

  @AfterAll
  static void stopStandIns() {
    // stop(0) closes each server without waiting for open exchanges.
    servers.forEach(server -> server.stop(0));
  }

  /**
   * Taking the password lets a test build a client that the auth server refuses; every client gets
   * cacheSize 10 and a 60-second expiry.
   */
  private static KeychainSdk.KeychainSdkBuilder builder(String password) {
    return KeychainSdk.builder()
        .authHost("localhost").authPort(servers.get(0).getAddress().getPort())
        .keychainHost("localhost").keychainPort(servers.get(1).getAddress().getPort())
        .serviceName("service").servicePassword(password).serviceKey("service-key")
        .cacheSize(10).cacheExpireInSeconds(60);
  }

  /** A new user who granted marketing. */
  private static String newUser() throws RemoteServiceException {
    String userId = UUID.randomUUID().toString();
    // The user must exist before consent is set;
    // failedCallsBecomeRemoteServiceOrEncryptionExceptions shows setUserConsent fails for an
    // unknown id.
    client.createUser(userId);
    client.setUserConsent(ConsentBuilder.buildUserConsent(userId, MARKETING, true));
    return userId;
  }

  @Test
  void buildsBlockingAndAsyncClients() throws Exception {
    KeychainClient built = builder("password").build();
    String userId = UUID.randomUUID().toString();
    built.createUser(userId);
    assertTrue(built.hasUser(userId));
    AsyncKeychainClient builtAsync = builder("password").buildAsync();
    // getSyncClient of the async client sees the user the blocking client created, so both reach
    // the same keychain service.
    assertTrue(builtAsync.getSyncClient().hasUser(userId));
    assertTrue(builtAsync.getUserCountAsync().get() >= 1);
    // Every live thread named "pool-" must be a daemon, so executor threads cannot keep the JVM
    // alive after the tests; the check also passes when no such thread exists.
    assertTrue(Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().startsWith("pool-")).allMatch(Thread::isDaemon));
  }

  @Test
  void authenticatesAndRefusesAWrongPassword() throws Exception {
    assertNotNull(client.authenticate().getToken());
    assertNotNull(async.authenticateAsync().get().getToken());
    KeychainClient wrong = builder("wrong").build();
    // getCategories fails too, since this client never obtained a token.
    assertThrows(RemoteServiceException.class, wrong::authenticate);
    assertThrows(RemoteServiceException.class, wrong::getCategories);
  }

  @Test
  void listsCategories() throws Exception {
    List<String> titles = client.getCategories().stream().map(ConsentCategoryModel::getTitle)
        .collect(Collectors.toList());
    assertEquals(List.of(MARKETING, ANALYTICS), titles);
    assertEquals(2, async.getConsentCategoriesAsync().get().size());
  }

  @Test
  void recordsAndReadsConsents() throws Exception {
    String userId = newUser();
    // Setting analytics adds a second entry rather than replacing the marketing consent, so the
    // set read back holds both.
    async.setUserConsentAsync(ConsentBuilder.buildUserConsent(userId, ANALYTICS, false)).get();
    assertEquals(Set.of(new ConsentModel(MARKETING, true), new ConsentModel(ANALYTICS, false)),
        client.getUserConsent(userId).getConsents());
    assertEquals(userId, async.getUserConsentAsync(userId).get().getUserId());
  }

  @Test
  void recordsAndReadsRestrictions() throws Exception {
    String userId = newUser();
    client.setUserRestriction(RestrictionBuilder.buildUserRestriction(userId, MARKETING, true));
    // The same holds for restrictions, written once blocking and once async and read back async.
    async.setUserRestrictionAsync(RestrictionBuilder.buildUserRestriction(userId, ANALYTICS, false)).get();
    assertEquals(Set.of(new RestrictionModel(MARKETING, true), new RestrictionModel(ANALYTICS, false)),
        async.getUserRestrictionAsync(userId).get().getRestrictions());
  }

  @Test
  void deletionErasesTheCategorysData() throws Exception {
    String userId = newUser();
    KeychainEncryptor encryptor = client.getEncryptor();
    byte[] before = encryptor.encrypt(userId, MARKETING, "old");
    client.setUserDeletion(new UserDeletionModel(userId, new DeletionModel(Set.of(MARKETING))));
    // After deletion, data sealed before it can no longer be opened locally.
    assertThrows(EncryptionException.class, () -> encryptor.decryptToString(userId, MARKETING, before));
    // The category itself stays usable: new data seals and opens again.
    byte[] after = encryptor.encrypt(userId, MARKETING, "new");
    assertEquals("new", encryptor.decryptToString(userId, MARKETING, after));

    async.setUserDeletionAsync(new UserDeletionModel(userId, new DeletionModel(Set.of(MARKETING)))).get();
    // A second deletion, made through the async client, shuts out the data sealed after the first
    // one.
    assertThrows(EncryptionException.class,
        () -> async.getEncryptor().decryptToString(userId, MARKETING, after));
  }

  @Test
  void managesUsers() throws Exception {
    String userId = UUID.randomUUID().toString();
    assertFalse(client.hasUser(userId));
    // The count is read live because other tests leave their users behind.
    long count = client.getUserCount();
    client.createUser(userId);
    assertTrue(client.hasUser(userId));
    assertEquals(count + 1, client.getUserCount());
    // A soft delete already hides the user and lowers the count by one.
    client.deleteUser(userId, false);
    assertFalse(client.hasUser(userId));
    assertEquals(count, client.getUserCount());
    client.deleteUser(userId, true);
    // The hard delete after a soft one succeeds, and a repeat on the removed id throws.
    assertThrows(RemoteServiceException.class, () -> client.deleteUser(userId, true));

    String asyncUserId = UUID.randomUUID().toString();
    async.createUserAsync(asyncUserId).get();
    // A hard delete also works with no soft delete before it.
    async.deleteUserAsync(asyncUserId, true).get();
    assertFalse(client.hasUser(asyncUserId));
  }

  @Test
  void encryptsAndDecryptsAtTheService() throws Exception {
    String userId = newUser();
    byte[] sealed = client.encrypt(userId, MARKETING, data);
    // Data sealed by the service opens both at the service and with the local encryptor.
    assertArrayEquals(data, client.decrypt(userId, MARKETING, sealed));
    assertArrayEquals(data, client.getEncryptor().decryptToBytes(userId, MARKETING, sealed));
    byte[] sealedLocally = client.getEncryptor().encrypt(userId, MARKETING, data);
    // Data sealed locally opens at the service too.
    assertArrayEquals(data, async.decryptAsync(userId, MARKETING, sealedLocally).get());
    assertArrayEquals(data, async.decryptAsync(userId, MARKETING,
        async.encryptAsync(userId, MARKETING, data).get()).get());

    KeychainEncryptor encryptor = client.getEncryptor();
    // ZonedDateTime equality compares the zone and nanoseconds too, so the round trip below checks
    // that both survive.
    ZonedDateTime time = ZonedDateTime.of(2026, 1, 2, 3, 4, 5, 6, ZoneId.of("Asia/Tokyo"));
    // Each encrypt overload is paired with the decrypt method of the same type; mixing types would
    // not give the value back.
    assertArrayEquals(data, encryptor.decryptToBytesFromRemoteService(userId, MARKETING,
        encryptor.encryptFromRemoteService(userId, MARKETING, data)));
    assertEquals("text", encryptor.decryptToStringFromRemoteService(userId, MARKETING,
        encryptor.encryptFromRemoteService(userId, MARKETING, "text")));
    assertEquals((short) 5, encryptor.decryptToShortFromRemoteService(userId, MARKETING,
        encryptor.encryptFromRemoteService(userId, MARKETING, (short) 5)));
    assertEquals(7, encryptor.decryptToIntFromRemoteService(userId, MARKETING,
        encryptor.encryptFromRemoteService(userId, MARKETING, 7)));
    assertEquals(8L, encryptor.decryptToLongFromRemoteService(userId, MARKETING,
        encryptor.encryptFromRemoteService(userId, MARKETING, 8L)));
    assertEquals(0.5f, encryptor.decryptToFloatFromRemoteService(userId, MARKETING,
        encryptor.encryptFromRemoteService(userId, MARKETING, 0.5f)));
    assertEquals(0.25d, encryptor.decryptToDoubleFromRemoteService(userId, MARKETING,
        encryptor.encryptFromRemoteService(userId, MARKETING, 0.25d)));
    assertTrue(encryptor.decryptToBooleanFromRemoteService(userId, MARKETING,
        encryptor.encryptFromRemoteService(userId, MARKETING, true)));
    assertEquals(ChronoUnit.HOURS, encryptor.decryptToEnumFromRemoteService(userId, MARKETING,
        encryptor.encryptFromRemoteService(userId, MARKETING, ChronoUnit.HOURS), ChronoUnit.class));
    assertEquals(time, encryptor.decryptToDateTimeFromRemoteService(userId, MARKETING,
        encryptor.encryptFromRemoteService(userId, MARKETING, time)));
  }

  @Test
  void encryptsAndDecryptsLocallyWithTheConsentKey() throws Exception {
    String userId = newUser();
    KeychainEncryptor encryptor = async.getEncryptor();
    ZonedDateTime time = ZonedDateTime.of(2026, 1, 2, 3, 4, 5, 6, ZoneId.of("Europe/Oslo"));
    // The same type pairs, sealed and opened with the async client's encryptor.
    assertArrayEquals(data, encryptor.decryptToBytes(userId, MARKETING, encryptor.encrypt(userId, MARKETING, data)));
    assertEquals("text", encryptor.decryptToString(userId, MARKETING, encryptor.encrypt(userId, MARKETING, "text")));
    assertEquals((short) 5, encryptor.decryptToShort(userId, MARKETING, encryptor.encrypt(userId, MARKETING, (short) 5)));
    assertEquals(7, encryptor.decryptToInt(userId, MARKETING, encryptor.encrypt(userId, MARKETING, 7)));
    assertEquals(8L, encryptor.decryptToLong(userId, MARKETING, encryptor.encrypt(userId, MARKETING, 8L)));
    assertEquals(0.5f, encryptor.decryptToFloat(userId, MARKETING, encryptor.encrypt(userId, MARKETING, 0.5f)));
    assertEquals(0.25d, encryptor.decryptToDouble(userId, MARKETING, encryptor.encrypt(userId, MARKETING, 0.25d)));
    assertTrue(encryptor.decryptToBoolean(userId, MARKETING, encryptor.encrypt(userId, MARKETING, true)));
    assertEquals(ChronoUnit.HOURS, encryptor.decryptToEnum(userId, MARKETING,
        encryptor.encrypt(userId, MARKETING, ChronoUnit.HOURS), ChronoUnit.class));
    assertEquals(time, encryptor.decryptToDateTime(userId, MARKETING, encryptor.encrypt(userId, MARKETING, time)));
    // newUser never granted analytics, so local encryption there throws.
    assertThrows(EncryptionException.class, () -> encryptor.encrypt(userId, ANALYTICS, "not granted"));
  }

  @Test
  void failedCallsBecomeRemoteServiceOrEncryptionExceptions() {
    String unknown = UUID.randomUUID().toString();
    // For an unknown user, REST calls fail with RemoteServiceException while encryptor calls fail
    // with EncryptionException.
    assertThrows(RemoteServiceException.class, () -> client.getUserConsent(unknown));
    assertThrows(RemoteServiceException.class,
        () -> client.setUserConsent(ConsentBuilder.buildUserConsent(unknown, MARKETING, true)));
    assertThrows(EncryptionException.class,
        () -> client.getEncryptor().encryptFromRemoteService(unknown, MARKETING, data));
    EncryptionException noKeys = assertThrows(EncryptionException.class,
        () -> client.getEncryptor().encrypt(unknown, MARKETING, data));
    // The message text, including the 404 status, is pinned exactly; rewording it breaks this
    // test.
    assertEquals("Failed in get user consent key. response code is 404", noKeys.getMessage());
  }

  @Test
  void keyCacheDropsAUsersKeysWhenTheirChoicesChange() throws Exception {
    String userId = newUser();
    KeychainEncryptor encryptor = client.getEncryptor();
    // This succeeds while marketing is granted and unrestricted; with a 60-second cache, the next
    // encrypt can only fail if the restriction drops the user's cached keys.
    encryptor.encrypt(userId, MARKETING, data);
    client.setUserRestriction(RestrictionBuilder.buildUserRestriction(userId, MARKETING, true));
    assertThrows(EncryptionException.class, () -> encryptor.encrypt(userId, MARKETING, data));

    // Lifting the restriction makes encryption work again, and withdrawing consent must drop the
    // keys just the same.
    client.setUserRestriction(RestrictionBuilder.buildUserRestriction(userId, MARKETING, false));
    encryptor.encrypt(userId, MARKETING, data);
    client.setUserConsent(ConsentBuilder.buildUserConsent(userId, MARKETING, false));
    assertThrows(EncryptionException.class, () -> encryptor.encrypt(userId, MARKETING, data));
  }

  @Test
  void failedAsyncCallCompletesExceptionally() {
    // The async client does not unwrap failures: get throws ExecutionException whose cause is the
    // RemoteServiceException.
    ExecutionException failure = assertThrows(ExecutionException.class,
        () -> async.getUserConsentAsync(UUID.randomUUID().toString()).get());
    assertInstanceOf(RemoteServiceException.class, failure.getCause());
  }
}
