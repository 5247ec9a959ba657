/*
 * Round-trips one value of each supported type (boolean, short, int, long, float, double, String,
 * ZonedDateTime and enum) through PrimitiveEncryptor and PrimitiveDecryptor under one random
 * 16-byte key. It also checks that a ciphertext made under that key is refused under a second key
 * with the same spec.
 */
package co.talvinia.security.crypto.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.talvinia.security.RandomGenerator;
import co.talvinia.security.exception.EncryptionException;
import co.talvinia.security.key.Key;
import co.talvinia.security.key.KeySpec;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

class PrimitiveCryptoTest {

  private final PrimitiveEncryptor encryptor = new PrimitiveEncryptor();
  private final PrimitiveDecryptor decryptor = new PrimitiveDecryptor();
  /**
   * The key bytes are random, so no test depends on fixed key material; JUnit creates a new
   * instance per test method by default, so each test gets its own key.
   */
  private final Key key = Key.from(new KeySpec("analytics", (byte) 3), new RandomGenerator().generate(16));

  @Test
  void encryptsAndDecryptsEveryType() throws EncryptionException {
    // ZonedDateTime.equals compares the local date-time, offset and zone id, so the round trip
    // must keep the Paris zone and the 5 nanoseconds, not only the instant.
    ZonedDateTime time = ZonedDateTime.of(2026, 12, 17, 20, 9, 4, 5, ZoneId.of("Europe/Paris"));
    assertTrue(decryptor.decryptToBoolean(encryptor.encrypt(true, key), key));
    assertEquals((short) -7, decryptor.decryptToShort(encryptor.encrypt((short) -7, key), key));
    assertEquals(123456789, decryptor.decryptToInt(encryptor.encrypt(123456789, key), key));
    // Long.MIN_VALUE has only the sign bit set, so a lost or reordered byte would show up here.
    assertEquals(Long.MIN_VALUE, decryptor.decryptToLong(encryptor.encrypt(Long.MIN_VALUE, key), key));
    assertEquals(1.5f, decryptor.decryptToFloat(encryptor.encrypt(1.5f, key), key));
    assertEquals(-2.25d, decryptor.decryptToDouble(encryptor.encrypt(-2.25d, key), key));
    // The umlaut and sharp s check that characters outside ASCII come back unchanged.
    assertEquals("Grüße", decryptor.decryptToString(encryptor.encrypt("Grüße", key), key));
    assertEquals(time, decryptor.decryptToDateTime(encryptor.encrypt(time, key), key));
    assertEquals(ChronoUnit.DAYS,
        decryptor.decryptToEnum(encryptor.encrypt(ChronoUnit.DAYS, key), key, ChronoUnit.class));
  }

  @Test
  void refusesAnotherKey() {
    byte[] ciphertext = encryptor.encrypt(42, key);
    // Same category name and generation, but fresh random bytes, so only the key material differs;
    // decryption must throw EncryptionException rather than return some other int.
    Key other = Key.from(new KeySpec("analytics", (byte) 3), new RandomGenerator().generate(16));
    assertThrows(EncryptionException.class, () -> decryptor.decryptToInt(ciphertext, other));
  }
}
