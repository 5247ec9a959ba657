/*
 * Converts a byte count to bits at eight per byte; 32 bytes give 256.
 */
package co.talvinia.security.util;

public class BitsBytesConverter {

  public static int bytesToBits(int bytes) {
    return bytes * Byte.SIZE;
  }
}
