/*
 * Converts byte arrays to standard Base64 text and back through one shared Guava encoder; no
 * encryption is applied.
 */
package co.talvinia.sdk.keychain.util;

import com.google.common.io.BaseEncoding;

public class GeneralEncryptor {

  private static final BaseEncoding BASE64 = BaseEncoding.base64();

  public static String base64Encode(byte[] bytes) {
    return BASE64.encode(bytes);
  }

  public static byte[] base64Decode(String string) {
    return BASE64.decode(string);
  }
}
