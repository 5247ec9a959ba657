/*
 * Each toBytes overload has a decoder that reverses it, so data must be read with the decoder of
 * the type it was written as; toInteger on the 2 bytes of a short throws.
 */
package co.talvinia.security.util;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;

/**
 * Numbers are big-endian, a boolean is one byte, and strings, date-times (ISO form with the zone)
 * and enum constants (by name) are UTF-8 text.
 */
public class BytesConverter {

  public static byte[] toBytes(boolean value) {
    // true becomes {1}; toBoolean treats any non-zero first byte as true and ignores the rest.
    return new byte[] {(byte) (value ? 1 : 0)};
  }

  public static byte[] toBytes(short value) {
    return Shorts.toByteArray(value);
  }

  public static byte[] toBytes(int value) {
    return Ints.toByteArray(value);
  }

  public static byte[] toBytes(long value) {
    return Longs.toByteArray(value);
  }

  public static byte[] toBytes(float value) {
    // Raw IEEE 754 bits in 4 bytes, so 0.5f becomes 3F 00 00 00.
    return Ints.toByteArray(Float.floatToIntBits(value));
  }

  public static byte[] toBytes(double value) {
    return Longs.toByteArray(Double.doubleToLongBits(value));
  }

  public static byte[] toBytes(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] toBytes(ZonedDateTime value) {
    // toString keeps nanoseconds, the offset and the zone id in brackets, so toZonedDateTime gives
    // back an equal value.
    return toBytes(value.toString());
  }

  public static byte[] toBytes(Enum value) {
    return toBytes(value.name());
  }

  public static boolean toBoolean(byte[] bytes) {
    return bytes[0] != 0;
  }

  /**
   * Guava reads the leading 2, 4 or 8 bytes here and below, throwing IllegalArgumentException on a
   * shorter array; extra bytes are ignored.
   */
  public static short toShort(byte[] bytes) {
    return Shorts.fromByteArray(bytes);
  }

  public static int toInteger(byte[] bytes) {
    return Ints.fromByteArray(bytes);
  }

  public static long toLong(byte[] bytes) {
    return Longs.fromByteArray(bytes);
  }

  public static float toFloat(byte[] bytes) {
    return Float.intBitsToFloat(Ints.fromByteArray(bytes));
  }

  public static double toDouble(byte[] bytes) {
    return Double.longBitsToDouble(Longs.fromByteArray(bytes));
  }

  public static String toString(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static ZonedDateTime toZonedDateTime(byte[] bytes) {
    return ZonedDateTime.parse(toString(bytes));
  }

  public static <T extends Enum<T>> T toEnum(byte[] bytes, Class<T> clazz) {
    // An unknown name makes valueOf throw IllegalArgumentException.
    return Enum.valueOf(clazz, toString(bytes));
  }
}
