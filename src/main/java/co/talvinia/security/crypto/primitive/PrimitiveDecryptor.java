/*
 * Decrypts ciphertext produced by the matching PrimitiveEncryptor overload and converts the
 * recovered bytes back into a Java value. Each method runs AesHandlerV1.decrypt first, so a wrong
 * key version, tampered data or a bad header raises EncryptionException before any conversion. The
 * caller must pick the method that matches the type that was encrypted.
 */
package co.talvinia.security.crypto.primitive;

import co.talvinia.security.crypto.AesHandlerV1;
import co.talvinia.security.crypto.CipherHandler;
import co.talvinia.security.exception.EncryptionException;
import co.talvinia.security.key.Key;
import co.talvinia.security.util.BytesConverter;

import java.time.ZonedDateTime;

public class PrimitiveDecryptor {

  /**
   * Each decryptor owns its own handler instance, whose Cipher is kept per thread.
   */
  private CipherHandler aesHandlerV1 = new AesHandlerV1();

  public PrimitiveDecryptor() {}

  public boolean decryptToBoolean(byte[] ciphertext, Key key) throws EncryptionException {
    return BytesConverter.toBoolean(aesHandlerV1.decrypt(ciphertext, key));
  }

  public short decryptToShort(byte[] ciphertext, Key key) throws EncryptionException {
    return BytesConverter.toShort(aesHandlerV1.decrypt(ciphertext, key));
  }

  public int decryptToInt(byte[] ciphertext, Key key) throws EncryptionException {
    return BytesConverter.toInteger(aesHandlerV1.decrypt(ciphertext, key));
  }

  public long decryptToLong(byte[] ciphertext, Key key) throws EncryptionException {
    return BytesConverter.toLong(aesHandlerV1.decrypt(ciphertext, key));
  }

  public float decryptToFloat(byte[] ciphertext, Key key) throws EncryptionException {
    return BytesConverter.toFloat(aesHandlerV1.decrypt(ciphertext, key));
  }

  public double decryptToDouble(byte[] ciphertext, Key key) throws EncryptionException {
    return BytesConverter.toDouble(aesHandlerV1.decrypt(ciphertext, key));
  }

  public String decryptToString(byte[] ciphertext, Key key) throws EncryptionException {
    return BytesConverter.toString(aesHandlerV1.decrypt(ciphertext, key));
  }

  public ZonedDateTime decryptToDateTime(byte[] ciphertext, Key key) throws EncryptionException {
    return BytesConverter.toZonedDateTime(aesHandlerV1.decrypt(ciphertext, key));
  }

  /**
   * clazz tells the converter which enum type to rebuild; it must be the type whose constant was
   * encrypted.
   */
  public <T extends Enum<T>> T decryptToEnum(byte[] ciphertext, Key key, Class<T> clazz)
      throws EncryptionException {
    return BytesConverter.toEnum(aesHandlerV1.decrypt(ciphertext, key), clazz);
  }
}
