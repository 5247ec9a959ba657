/*
 * Computes SHA-512 digests of a byte array using Guava. One method returns the raw 64-byte digest
 * and the other returns it as a hex string, and both share one static hash function.
 */
package co.talvinia.security.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

public class Sha512 {

  private static final HashFunction SHA512 = Hashing.sha512();
  private static final BaseEncoding BASE16 = BaseEncoding.base16();

  public static byte[] hashAsBytes(byte[] message) {
    return SHA512.hashBytes(message).asBytes();
  }

  public static String hashAsHexString(byte[] message) {
    byte[] digest = SHA512.hashBytes(message).asBytes();
    // Guava's base16 encoding writes uppercase letters, so the 64-byte digest becomes 128
    // characters.
    return BASE16.encode(digest);
  }
}
