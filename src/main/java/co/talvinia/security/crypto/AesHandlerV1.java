/*
 * Encrypts and decrypts byte arrays with AES-GCM and wraps the result in a versioned envelope.
 * encrypt draws a fresh 12-byte IV, authenticates the key's category as associated data, and
 * writes IV, ciphertext and 16-byte tag into one body; EnvelopeCipher then prefixes a format
 * version byte and the key version byte. decrypt reverses this: it parses the header, checks the
 * stored key version against the supplied key, then reads the IV from the body and verifies the
 * tag while decrypting. Each thread reuses one Cipher, reinitialized on every call.
 */
package co.talvinia.security.crypto;

import co.talvinia.security.IvGenerator;
import co.talvinia.security.exception.EncryptionException;
import co.talvinia.security.exception.InvalidCipherHeaderException;
import co.talvinia.security.exception.WrongKeyException;
import co.talvinia.security.key.Key;
import co.talvinia.security.key.KeySpec;
import co.talvinia.security.util.BitsBytesConverter;

import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHandlerV1 implements CipherHandler {

  /**
   * GCM is a stream mode, so NoPadding is used and the encrypted part is exactly as long as the
   * plaintext, plus the appended tag.
   */
  private static final String CIPHER_ALGO = "AES/GCM/NoPadding";
  private static final int TAG_SIZE_IN_BYTES = 128 / 8;
  /**
   * The IV occupies the first 12 bytes of the envelope body; decrypt relies on this fixed width to
   * split the IV from the ciphertext.
   */
  private static final int IV_SIZE_IN_BYTES = 12;
  /**
   * Written as the first envelope byte and required on deserialization; any other value is
   * rejected as an invalid header.
   */
  private static final byte VERSION = 1;
  private static final int VERSION_BYTES = 1;
  private static final int KEY_VERSION_BYTES = 1;

  @Override
  public byte getVersion() {
    return VERSION;
  }

  /**
   * Encrypt given plaintext byte array.
   * @param plaintext byte array
   * @param key containing key spec and raw bytes
   * @return byte array where the first {@code VERSION_BYTES + KEY_VERSION_BYTES} bytes
   *     are reserved for version, key version; {@code IV_SIZE_IN_BYTES} for the initialization
   *     vector; and {@code plaintext.length + TAG_SIZE_IN_BYTES} for the ciphertext
   */
  @Override
  public byte[] encrypt(byte[] plaintext, Key key) {

    // Sized for IV, plaintext and tag. For a 4-byte plaintext this is 12 + 4 + 16 = 32 bytes, and
    // the serialized envelope adds 2 header bytes, for 34 in total.
    byte[] ciphertext = new byte[IV_SIZE_IN_BYTES + plaintext.length + TAG_SIZE_IN_BYTES];
    byte[] iv = IvGenerator.generate(IV_SIZE_IN_BYTES);
    System.arraycopy(iv, 0, ciphertext, 0, IV_SIZE_IN_BYTES);

    // The per-thread Cipher is reinitialized below with a new IV on each call, so state from a
    // previous call does not carry over.
    Cipher cipher = cipherThreadLocal.get();

    GCMParameterSpec parameterSpec =
        new GCMParameterSpec(BitsBytesConverter.bytesToBits(TAG_SIZE_IN_BYTES), iv);

    SecretKeySpec keySpec = new SecretKeySpec(key.getKey(), "AES");

    try {
      cipher.init(Cipher.ENCRYPT_MODE, keySpec, parameterSpec);
      // The key's category is bound as associated data. It is not stored in the output, but
      // decrypting under a key with a different category fails tag verification.
      byte[] categoryBytes = key.getKeySpec().getCategory().getBytes(StandardCharsets.UTF_8);
      cipher.updateAAD(categoryBytes);
      // Writes the encrypted bytes followed by the tag, starting right after the IV, which fills
      // the array exactly.
      cipher.doFinal(plaintext, 0, plaintext.length, ciphertext, IV_SIZE_IN_BYTES);
    } catch (ShortBufferException
        | InvalidAlgorithmParameterException
        | IllegalBlockSizeException
        | BadPaddingException
        | InvalidKeyException e) {
      // These checked exceptions are wrapped unchecked because CipherHandler.encrypt declares
      // none.
      throw new RuntimeException("Unexpected encryption error", e);
    }

    EnvelopeCipher envelopeCipher = EnvelopeCipher.from(key.getKeySpec(), ciphertext);
    return envelopeCipher.serialize();
  }

  /**
   * Base64 text form of encrypt's output; decodeAndDecrypt is its inverse.
   */
  public String encryptAndEncode(byte[] plaintext, Key key) {
    BaseEncoding base64 = BaseEncoding.base64();
    return base64.encode(encrypt(plaintext, key));
  }

  @Override
  public byte[] decrypt(byte[] data, Key key) throws EncryptionException {
    try {

      String keyCategory = key.getKeySpec().getCategory();
      // The envelope's category is taken from the supplied key, so only the version byte in this
      // spec comes from the data.
      EnvelopeCipher envelopeCipher = EnvelopeCipher.deserialize(data, keyCategory);
      KeySpec deserializedKeySpec = envelopeCipher.getKeySpec();

      // A ciphertext written under another key version is rejected here, before any decryption is
      // attempted.
      if (deserializedKeySpec.compareTo(key.getKeySpec()) != 0) {
        throw new WrongKeyException("Key id or Key version mismatch");
      }

      SecretKeySpec keySpec = new SecretKeySpec(key.getKey(), "AES");

      if (data.length < IV_SIZE_IN_BYTES + TAG_SIZE_IN_BYTES) {
        throw new EncryptionException("Ciphertext is malformed");
      }

      byte[] ciphertext = envelopeCipher.getCipher();

      // The IV is read from the first 12 bytes of the body rather than stored separately, matching
      // the layout encrypt writes.
      GCMParameterSpec params =
          new GCMParameterSpec(
              BitsBytesConverter.bytesToBits(TAG_SIZE_IN_BYTES), ciphertext, 0, IV_SIZE_IN_BYTES);

      Cipher cipher = cipherThreadLocal.get();
      cipher.init(Cipher.DECRYPT_MODE, keySpec, params);

      byte[] categoryBytes = keyCategory.getBytes(StandardCharsets.UTF_8);
      // These must be the same category bytes encrypt authenticated; otherwise doFinal throws
      // AEADBadTagException.
      cipher.updateAAD(categoryBytes);

      // Decrypts everything after the IV; GCM checks the trailing 16-byte tag before returning the
      // plaintext.
      return cipher.doFinal(ciphertext, IV_SIZE_IN_BYTES, ciphertext.length - IV_SIZE_IN_BYTES);

    } catch (AEADBadTagException ex) {
      // AEADBadTagException extends BadPaddingException, so it has to be caught first or its catch
      // would be unreachable. A wrong category or any altered byte lands here.
      throw new EncryptionException("Authentication failure. Data has been tampered.");
    } catch (BadPaddingException e) {
      throw new EncryptionException("Bad padding");
    } catch (IllegalBlockSizeException e) {
      throw new EncryptionException("Invalid block size");
    } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
      // Key and parameter errors are rethrown unchecked rather than as EncryptionException, so
      // callers catching EncryptionException will not see them.
      throw new RuntimeException("Unexpected encryption error", e);
    }
  }

  public byte[] decodeAndDecrypt(String ciphertext, Key key) throws EncryptionException {
    BaseEncoding base64 = BaseEncoding.base64();
    return decrypt(base64.decode(ciphertext), key);
  }

  /**
   * Holds the key spec and the envelope body (IV, ciphertext, tag), and converts between them and
   * the header-prefixed wire bytes.
   */
  static class EnvelopeCipher {
    private final byte[] cipher;
    private final KeySpec keySpec;

    private EnvelopeCipher(KeySpec keySpec, byte[] cipher) {
      this.keySpec = keySpec;
      this.cipher = cipher;
    }

    public KeySpec getKeySpec() {
      return keySpec;
    }

    public byte[] getCipher() {
      return cipher;
    }

    static EnvelopeCipher from(KeySpec keySpec, byte[] cipher) {
      return new EnvelopeCipher(keySpec, cipher);
    }

    /**
     * Reads the version byte, then the key version byte, and copies every remaining byte as the
     * body. A body of any length, even empty, is accepted here.
     */
    static EnvelopeCipher deserialize(byte[] bytes, String category) throws EncryptionException {
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      validateHeader(
          buffer.remaining() >= VERSION_BYTES + KEY_VERSION_BYTES, "EnvelopeCipher is too short");
      byte headerVersion = buffer.get();
      validateHeader(
          headerVersion == VERSION, String.format("Invalid version '%d'.", headerVersion));

      byte savedKeyVersion = buffer.get();
      KeySpec keySpec = new KeySpec(category, savedKeyVersion);

      byte[] cipherText = new byte[buffer.remaining()];
      buffer.get(cipherText);
      return new EnvelopeCipher(keySpec, cipherText);
    }

    /**
     * Produces the version byte, the key version byte, then the body; for a 32-byte body the
     * output is 34 bytes.
     */
    byte[] serialize() {
      ByteBuffer output =
          ByteBuffer.wrap(new byte[VERSION_BYTES + KEY_VERSION_BYTES + cipher.length]);
      output.put(VERSION);
      output.put(keySpec.getVersion());
      output.put(cipher);
      return output.array();
    }

    private static void validateHeader(boolean validCondition, String error)
        throws InvalidCipherHeaderException {
      if (!validCondition) {
        throw new InvalidCipherHeaderException(error);
      }
    }
  }

  /**
   * Cipher objects are not thread-safe, so each thread holds its own. A missing AES/GCM provider
   * surfaces as a RuntimeException on a thread's first use.
   */
  private final ThreadLocal<Cipher> cipherThreadLocal =
      ThreadLocal.withInitial(
          () -> {
            try {
              return Cipher.getInstance(CIPHER_ALGO);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
              throw new RuntimeException(e);
            }
          });
}
