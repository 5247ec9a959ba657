/*
 * Pairs a key spec with raw key bytes and orders keys by spec first, then by the bytes.
 */
package co.talvinia.security.key;

import com.google.common.collect.ComparisonChain;

import java.util.Arrays;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class Key implements Comparable<Key> {

  private KeySpec keySpec;
  /**
   * Holds the array passed to from.
   */
  private byte[] key;

  private Key(KeySpec keySpec, byte[] key) {
    this.keySpec = keySpec;
    this.key = key;
  }

  public static Key from(KeySpec keySpec, byte[] key) {
    return new Key(keySpec, key);
  }

  @Override
  public int compareTo(Key that) {
    // Bytes are compared only when the specs tie, as signed values in lexicographic order. A
    // shorter array that is a prefix of the other sorts first.
    return ComparisonChain.start()
      .compare(this.keySpec, that.keySpec)
      .compare(this.key, that.key, Arrays::compare)
      .result();
  }
}
