/*
 * Returns fresh random bytes for an initialization vector; a size of zero or below falls back to
 * 16 bytes.
 */
package co.talvinia.security;

public class IvGenerator {
  private static int IV_DEFAULT_SIZE = 16;

  public static byte[] generate(int size) {
    RandomGenerator random = new RandomGenerator();
    return size <= 0 ? random.generate(IV_DEFAULT_SIZE) : random.generate(size);
  }
}
