/*
 * Encrypts and decrypts per-user values with a key picked by category, either locally or through
 * the keychain service. The local methods call getKey, which asks the client for the user's
 * consent keys, takes the one whose category matches and builds a Key from its generation and key
 * material. That key then goes to the AES handler for raw bytes, or to the primitive encryptor or
 * decryptor for typed values. The remote methods skip the key lookup and pass bytes to the client;
 * their typed variants convert values with BytesConverter before sending or after receiving. Local
 * paths wrap any exception into EncryptionException, and remote paths wrap RemoteServiceException;
 * only the message is kept.
 */
package co.talvinia.sdk.keychain.client;

import co.talvinia.keychain.restmodel.key.ConsentKeyModel;
import co.talvinia.keychain.restmodel.key.UserConsentKeyModel;
import co.talvinia.sdk.keychain.exception.KeyNotFoundException;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.security.crypto.AesHandlerV1;
import co.talvinia.security.crypto.CipherHandler;
import co.talvinia.security.crypto.primitive.PrimitiveDecryptor;
import co.talvinia.security.crypto.primitive.PrimitiveEncryptor;
import co.talvinia.security.exception.EncryptionException;
import co.talvinia.security.key.Key;
import co.talvinia.security.key.KeySpec;
import co.talvinia.security.util.BytesConverter;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeychainEncryptor {

  private static final Logger LOG = LoggerFactory.getLogger(KeychainEncryptor.class);

  /**
   * Serves both roles: it supplies the user's consent keys to getKey, and it performs encryption
   * and decryption for the FromRemoteService methods.
   */
  private final KeychainClient keychainClient;
  private final PrimitiveEncryptor encryptor;
  private final PrimitiveDecryptor decryptor;
  /**
   * Only the byte[] local encrypt and decryptToBytes use this handler; every other local typed
   * overload goes through encryptor or decryptor.
   */
  private final CipherHandler cipherHandler;

  /**
   * Package-private, so instances are built inside this package; each instance gets its own
   * encryptor, decryptor and AES handler.
   */
  KeychainEncryptor(KeychainClient client) {
    this.keychainClient = client;
    this.encryptor = new PrimitiveEncryptor();
    this.decryptor = new PrimitiveDecryptor();
    cipherHandler = new AesHandlerV1();
  }

  public byte[] encrypt(String userId, String category, byte[] plainText)
      throws EncryptionException {
    try {
      // The key is looked up again through the client on every call, since nothing in this class
      // caches it.
      Key key = getKey(userId, category);
      return cipherHandler.encrypt(plainText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  /**
   * Does no local key lookup; the client encrypts for this user and category. Only
   * RemoteServiceException is wrapped, so any other exception from the client propagates
   * unchanged.
   */
  public byte[] encryptFromRemoteService(String userId, String category, byte[] plainText)
      throws EncryptionException {
    try {
      return keychainClient.encrypt(userId, category, plainText);
    } catch (RemoteServiceException e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  /**
   * Uses the primitive encryptor rather than cipherHandler; the matching local decrypt is
   * decryptToString, which uses the primitive decryptor.
   */
  public byte[] encrypt(String userId, String category, String plaintextString)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return encryptor.encrypt(plaintextString, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  /**
   * Converts the string with BytesConverter and delegates to the byte[] remote overload.
   * decryptToStringFromRemoteService reverses this with BytesConverter.toString. Converter
   * failures are not wrapped.
   */
  public byte[] encryptFromRemoteService(String userId, String category, String plainString)
      throws EncryptionException {
    return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainString));
  }

  /**
   * The short, int, long, float, double, boolean, Enum and ZonedDateTime overloads below follow
   * the same pattern: look up the key, encrypt with the primitive encryptor, and wrap any failure.
   */
  public byte[] encrypt(String userId, String category, short plainText) throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return encryptor.encrypt(plainText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  /**
   * The remote typed overloads all convert the value to bytes first and reuse the byte[] remote
   * method, so they share its error handling.
   */
  public byte[] encryptFromRemoteService(String userId, String category, short plainText)
      throws EncryptionException {
    return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
  }

  public byte[] encrypt(String userId, String category, int plainText) throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return encryptor.encrypt(plainText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public byte[] encryptFromRemoteService(String userId, String category, int plainText)
      throws EncryptionException {
    return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
  }

  public byte[] encrypt(String userId, String category, long plainText) throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return encryptor.encrypt(plainText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public byte[] encryptFromRemoteService(String userId, String category, long plainText)
      throws EncryptionException {
    return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
  }

  public byte[] encrypt(String userId, String category, float plainText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return encryptor.encrypt(plainText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public byte[] encryptFromRemoteService(String userId, String category, float plainText)
      throws EncryptionException {
    return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
  }

  public byte[] encrypt(String userId, String category, double plainText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return encryptor.encrypt(plainText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public byte[] encryptFromRemoteService(String userId, String category, double plainText)
      throws EncryptionException {
    return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
  }

  public byte[] encrypt(String userId, String category, boolean plainText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return encryptor.encrypt(plainText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public byte[] encryptFromRemoteService(String userId, String category, boolean plainText)
      throws EncryptionException {
    return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
  }

  /**
   * Takes a raw Enum; decryptToEnum needs the enum class passed in to rebuild the value.
   */
  public byte[] encrypt(String userId, String category, Enum plainText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return encryptor.encrypt(plainText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public byte[] encryptFromRemoteService(String userId, String category, Enum plainText)
      throws EncryptionException {
    return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
  }

  public byte[] encrypt(String userId, String category, ZonedDateTime plainText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return encryptor.encrypt(plainText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public byte[] encryptFromRemoteService(String userId, String category, ZonedDateTime plainText)
      throws EncryptionException {
    return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
  }

  /**
   * Counterpart of encrypt with byte[]: same cipherHandler, with the key fetched again by user and
   * category.
   */
  public byte[] decryptToBytes(String userId, String category, byte[] encryptedText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return cipherHandler.decrypt(encryptedText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public String decryptToString(String userId, String category, byte[] encryptedText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return decryptor.decryptToString(encryptedText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public int decryptToInt(String userId, String category, byte[] encryptedText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return decryptor.decryptToInt(encryptedText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public short decryptToShort(String userId, String category, byte[] encryptedText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return decryptor.decryptToShort(encryptedText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public long decryptToLong(String userId, String category, byte[] encryptedText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return decryptor.decryptToLong(encryptedText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public float decryptToFloat(String userId, String category, byte[] encryptedText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return decryptor.decryptToFloat(encryptedText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public double decryptToDouble(String userId, String category, byte[] encryptedText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return decryptor.decryptToDouble(encryptedText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public boolean decryptToBoolean(String userId, String category, byte[] encryptedText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return decryptor.decryptToBoolean(encryptedText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  /**
   * clazz tells the decryptor which enum type to produce, because the ciphertext alone is not
   * typed.
   */
  public <T extends Enum<T>> T decryptToEnum(String userId, String category, byte[] encryptedText,
      Class<T> clazz) throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return decryptor.decryptToEnum(encryptedText, key, clazz);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public ZonedDateTime decryptToDateTime(String userId, String category, byte[] encryptedText)
      throws EncryptionException {
    try {
      Key key = getKey(userId, category);
      return decryptor.decryptToDateTime(encryptedText, key);
    } catch (Exception e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  /**
   * Base for every typed remote decrypt below; each one passes the returned bytes to a
   * BytesConverter method.
   */
  public byte[] decryptToBytesFromRemoteService(String userId, String category,
      byte[] encryptedText) throws EncryptionException {
    try {
      return keychainClient.decrypt(userId, category, encryptedText);
    } catch (RemoteServiceException e) {
      throw new EncryptionException(e.getMessage());
    }
  }

  public String decryptToStringFromRemoteService(String userId, String category,
      byte[] encryptedText) throws EncryptionException {
    // An exception thrown by BytesConverter here is not caught, so it reaches the caller as is
    // rather than as EncryptionException.
    return BytesConverter.toString(decryptToBytesFromRemoteService(userId, category, encryptedText));
  }

  public int decryptToIntFromRemoteService(String userId, String category,
      byte[] encryptedText) throws EncryptionException {
    return BytesConverter.toInteger(decryptToBytesFromRemoteService(userId, category, encryptedText));
  }

  public short decryptToShortFromRemoteService(String userId, String category,
      byte[] encryptedText) throws EncryptionException {
    return BytesConverter.toShort(decryptToBytesFromRemoteService(userId, category, encryptedText));
  }

  public long decryptToLongFromRemoteService(String userId, String category,
      byte[] encryptedText) throws EncryptionException {
    return BytesConverter.toLong(decryptToBytesFromRemoteService(userId, category, encryptedText));
  }

  public float decryptToFloatFromRemoteService(String userId, String category,
      byte[] encryptedText) throws EncryptionException {
    return BytesConverter.toFloat(decryptToBytesFromRemoteService(userId, category, encryptedText));
  }

  public double decryptToDoubleFromRemoteService(String userId, String category,
      byte[] encryptedText) throws EncryptionException {
    return BytesConverter.toDouble(decryptToBytesFromRemoteService(userId, category, encryptedText));
  }

  public boolean decryptToBooleanFromRemoteService(String userId, String category,
      byte[] encryptedText) throws EncryptionException {
    return BytesConverter.toBoolean(decryptToBytesFromRemoteService(userId, category, encryptedText));
  }

  public <T extends Enum<T>> T decryptToEnumFromRemoteService(String userId, String category,
      byte[] encryptedText, Class<T> clazz) throws EncryptionException {
    return BytesConverter.toEnum(decryptToBytesFromRemoteService(userId, category, encryptedText), clazz);
  }

  public ZonedDateTime decryptToDateTimeFromRemoteService(String userId, String category,
      byte[] encryptedText) throws EncryptionException {
    return BytesConverter.toZonedDateTime(decryptToBytesFromRemoteService(userId, category, encryptedText));
  }

  /**
   * Resolves the key for one user and category. It propagates RemoteServiceException from the
   * client, and throws KeyNotFoundException when no key has a matching category.
   */
  private Key getKey(String userId, String category)
      throws RemoteServiceException, KeyNotFoundException {
    UserConsentKeyModel userConsentKey = keychainClient.getUserConsentKey(userId);
    // Matching uses equals on each key model's category, so it is exact and case-sensitive. A key
    // model with a null category would throw NullPointerException here. If several keys share the
    // category, findAny does not guarantee which one is returned.
    Optional<ConsentKeyModel> keyModel = userConsentKey.getKeys().stream()
        .filter(consentKeyModel -> consentKeyModel.getCategory().equals(category))
        .findAny();
    // The failure is logged before throwing; callers then wrap it into EncryptionException.
    if (!keyModel.isPresent()) {
      LOG.error("Key not found for user {} on category {}", userId, category);
      throw new KeyNotFoundException(
          "Encryption key not found for user " + userId + " on category " + category);
    }
    // The key generation is narrowed with byteValue, which keeps only the low 8 bits: generation 5
    // stays 5, but 300 becomes 44 and 200 becomes -56.
    KeySpec keySpec = new KeySpec(category, keyModel.get().getKeyGeneration().byteValue());
    return Key.from(keySpec, keyModel.get().getKey());

  }
}
