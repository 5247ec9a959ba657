/*
 * Tests AesHandlerV1 with a fresh random 32-byte marketing key at version 1: output layout, byte
 * and Base64 round trips, and the exception each kind of bad input raises.
 */
package co.talvinia.security.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.talvinia.security.RandomGenerator;
import co.talvinia.security.exception.EncryptionException;
import co.talvinia.security.exception.InvalidCipherHeaderException;
import co.talvinia.security.exception.WrongKeyException;
import co.talvinia.security.key.Key;
import co.talvinia.security.key.KeySpec;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AesHandlerV1Test {

  private final AesHandlerV1 handler = new AesHandlerV1();
  private final byte[] keyBytes = new RandomGenerator().generate(32);
  private final Key key = Key.from(new KeySpec("marketing", (byte) 1), keyBytes);
  private final byte[] plaintext = "hello".getBytes(StandardCharsets.UTF_8);

  @Test
  void encryptsAndDecryptsBytesAndBase64() throws EncryptionException {
    byte[] ciphertext = handler.encrypt(plaintext, key);
    // The sealed length is the plaintext plus 2 + 12 + 16 fixed bytes, which is 35 for the 5 bytes
    // of "hello".
    assertEquals(2 + 12 + plaintext.length + 16, ciphertext.length);
    // With this key, both leading bytes are 1.
    assertEquals(1, ciphertext[0]);
    assertEquals(1, ciphertext[1]);
    assertArrayEquals(plaintext, handler.decrypt(ciphertext, key));
    assertArrayEquals(plaintext, handler.decodeAndDecrypt(handler.encryptAndEncode(plaintext, key), key));
  }

  @Test
  void refusesTamperedDataAnotherCategoryAndAnotherKeyVersion() {
    byte[] ciphertext = handler.encrypt(plaintext, key);
    // Flipping one bit of the last byte must make decryption fail.
    ciphertext[ciphertext.length - 1] ^= 1;
    assertThrows(EncryptionException.class, () -> handler.decrypt(ciphertext, key));

    byte[] sealed = handler.encrypt(plaintext, key);
    Key otherCategory = Key.from(new KeySpec("analytics", (byte) 1), keyBytes);
    // The same key bytes under another category still fail, so the category takes part in the
    // sealing.
    assertThrows(EncryptionException.class, () -> handler.decrypt(sealed, otherCategory));
    Key otherVersion = Key.from(new KeySpec("marketing", (byte) 2), keyBytes);
    // A different version must raise WrongKeyException in particular.
    assertThrows(WrongKeyException.class, () -> handler.decrypt(sealed, otherVersion));
  }

  @Test
  void refusesShortOrForeignHeaderAndMalformedBody() {
    // A single byte is too short for the header.
    assertThrows(InvalidCipherHeaderException.class, () -> handler.decrypt(new byte[] {1}, key));
    byte[] foreign = handler.encrypt(plaintext, key);
    // A changed first byte is refused as a foreign header.
    foreign[0] = 2;
    assertThrows(InvalidCipherHeaderException.class, () -> handler.decrypt(foreign, key));
    // Valid header bytes followed by a body of only two bytes must still fail.
    assertThrows(EncryptionException.class, () -> handler.decrypt(new byte[] {1, 1, 0, 0}, key));
  }
}
