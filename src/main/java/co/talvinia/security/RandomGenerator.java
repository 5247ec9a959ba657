/*
 * Produces cryptographically random byte arrays of a requested positive size, optionally as Base64
 * or uppercase hex text. A size of zero or less fails with IllegalArgumentException.
 */
package co.talvinia.security;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.security.SecureRandom;

public class RandomGenerator {

  private static final BaseEncoding BASE64 = BaseEncoding.base64();
  private static final BaseEncoding BASE16 = BaseEncoding.base16();

  /**
   * Each thread lazily gets its own SecureRandom per instance, so concurrent callers never share
   * one generator.
   */
  private final ThreadLocal<SecureRandom> random = ThreadLocal.withInitial(SecureRandom::new);

  public byte[] generate(int size) {
    Preconditions.checkArgument(size > 0, "Invalid random size");
    byte[] result = new byte[size];
    random.get().nextBytes(result);
    return result;
  }

  public String generateAndBase64Encode(int size) {
    byte[] bytes = generate(size);
    return BASE64.encode(bytes);
  }

  public String generateAndHexEncode(int size) {
    byte[] bytes = generate(size);
    return BASE16.encode(bytes);
  }
}
