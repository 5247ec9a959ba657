package co.talvinia.security.key;

import com.google.common.collect.ComparisonChain;

import java.util.Arrays;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class Key implements Comparable<Key> {

  private KeySpec keySpec;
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
    // Ordering looks only at keySpec, so two keys with equal specs but different bytes compare as
    // zero.
    return ComparisonChain.start()
      .compare(this.keySpec, that.keySpec)
      .result();
  }
}
