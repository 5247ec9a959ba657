/*
 * Encrypts primitive, string, date-time and enum values by converting each to bytes with
 * BytesConverter and passing them to AesHandlerV1, returning the versioned envelope bytes. Decrypt
 * with the PrimitiveDecryptor method for the same type and the same key.
 */
package co.talvinia.security.crypto.primitive;

import co.talvinia.security.crypto.AesHandlerV1;
import co.talvinia.security.crypto.CipherHandler;
import co.talvinia.security.key.Key;
import co.talvinia.security.util.BytesConverter;

import java.time.ZonedDateTime;

public class PrimitiveEncryptor {

  /**
   * Typed as the CipherHandler interface. Each call gets a fresh random IV, so encrypting the same
   * value twice yields different bytes.
   */
  private CipherHandler aesHandlerV1 = new AesHandlerV1();

  public PrimitiveEncryptor() {}

  public byte[] encrypt(boolean plaintext, Key key) {
    return aesHandlerV1.encrypt(BytesConverter.toBytes(plaintext), key);
  }

  public byte[] encrypt(short plaintext, Key key) {
    return aesHandlerV1.encrypt(BytesConverter.toBytes(plaintext), key);
  }

  public byte[] encrypt(int plaintext, Key key) {
    return aesHandlerV1.encrypt(BytesConverter.toBytes(plaintext), key);
  }

  public byte[] encrypt(long plaintext, Key key) {
    return aesHandlerV1.encrypt(BytesConverter.toBytes(plaintext), key);
  }

  public byte[] encrypt(float plaintext, Key key) {
    return aesHandlerV1.encrypt(BytesConverter.toBytes(plaintext), key);
  }

  public byte[] encrypt(double plaintext, Key key) {
    return aesHandlerV1.encrypt(BytesConverter.toBytes(plaintext), key);
  }

  public byte[] encrypt(String plaintext, Key key) {
    return aesHandlerV1.encrypt(BytesConverter.toBytes(plaintext), key);
  }

  public byte[] encrypt(ZonedDateTime plaintext, Key key) {
    return aesHandlerV1.encrypt(BytesConverter.toBytes(plaintext), key);
  }

  /**
   * Takes the raw Enum type, so any enum constant is accepted; decryption needs the enum class
   * supplied separately.
   */
  public byte[] encrypt(Enum plaintext, Key key) {
    return aesHandlerV1.encrypt(BytesConverter.toBytes(plaintext), key);
  }
}
