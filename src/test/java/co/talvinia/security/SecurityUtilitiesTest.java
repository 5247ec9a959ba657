/*
 * Checks the hashing, random-byte, IV, Base64 and key-ordering helpers; the two hex strings are
 * the standard SHA-256 and SHA-512 digests of "abc", expected in upper case.
 */
package co.talvinia.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.talvinia.sdk.keychain.util.GeneralEncryptor;
import co.talvinia.security.hash.Sha256;
import co.talvinia.security.hash.Sha512;
import co.talvinia.security.key.Key;
import co.talvinia.security.key.KeySpec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class SecurityUtilitiesTest {

  private final byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);

  @Test
  void hashesAsBytesAndUpperCaseHex() {
    assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
        Sha256.hashAsHexString(abc));
    // 32 and 64 are the digest lengths in bytes of SHA-256 and SHA-512.
    assertEquals(32, Sha256.hashAsBytes(abc).length);
    assertEquals("DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA20A9EEEE64B55D39A"
        + "2192992A274FC1A836BA3C23A3FEEBBD454D4423643CE80E2A9AC94FA54CA49F",
        Sha512.hashAsHexString(abc));
    assertEquals(64, Sha512.hashAsBytes(abc).length);
  }

  @Test
  void generatesRandomBytesAndIvs() {
    RandomGenerator random = new RandomGenerator();
    assertEquals(24, random.generate(24).length);
    // Equal 16-byte draws would mean the generator repeats itself.
    assertFalse(Arrays.equals(random.generate(16), random.generate(16)));
    // 18 bytes are exactly six 3-byte groups, so Base64 gives 24 characters with no padding.
    assertEquals(24, random.generateAndBase64Encode(18).length());
    assertTrue(random.generateAndHexEncode(16).matches("[0-9A-F]{32}"));
    assertThrows(IllegalArgumentException.class, () -> random.generate(0));
    assertEquals(12, IvGenerator.generate(12).length);
    // generate rejects a zero length, while IvGenerator falls back to 16 bytes.
    assertEquals(16, IvGenerator.generate(0).length);
  }

  @Test
  void encodesAndDecodesBase64() {
    assertEquals("YWJj", GeneralEncryptor.base64Encode(abc));
    assertArrayEquals(abc, GeneralEncryptor.base64Decode("YWJj"));
    // '!' lies outside the Base64 alphabet, so decoding must throw.
    assertThrows(IllegalArgumentException.class, () -> GeneralEncryptor.base64Decode("Y!"));
  }

  @Test
  void sortedKeysOfOneSpecStayApartByTheirBytes() {
    KeySpec spec = new KeySpec("marketing", (byte) 1);
    // Both keys share one spec, so the set keeps two only if Key ordering also compares the key
    // bytes; ordering by spec alone would give a size of 1.
    assertEquals(2, new TreeSet<>(List.of(Key.from(spec, new byte[] {1}), Key.from(spec, new byte[] {2}))).size());
  }
}
