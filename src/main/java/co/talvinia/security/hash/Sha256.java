/*
 * Computes SHA-256 digests of a byte array using Guava. One method returns the raw 32-byte digest
 * and the other returns it as a hex string, and both share one static hash function.
 */
package co.talvinia.security.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

public class Sha256 {

  private static final HashFunction SHA256 = Hashing.sha256();
  private static final BaseEncoding BASE16 = BaseEncoding.base16();

  public static byte[] hashAsBytes(byte[] message) {
    return SHA256.hashBytes(message).asBytes();
  }

  public static String hashAsHexString(byte[] message) {
    byte[] digest = SHA256.hashBytes(message).asBytes();
    // Guava's base16 encoding writes uppercase letters, so the 32-byte digest becomes 64
    // characters.
    return BASE16.encode(digest);
  }
}
