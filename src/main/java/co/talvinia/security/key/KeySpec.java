/*
 * Identifies a key by category name and one-byte version; @Data gives equality on both, and
 * compareTo sorts by category, then by version.
 */
package co.talvinia.security.key;

import com.google.common.collect.ComparisonChain;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class KeySpec implements Comparable<KeySpec> {

  private String category;
  private byte version;

  @Override
  public int compareTo(KeySpec that) {
    return ComparisonChain.start()
      .compare(this.category, that.category)
      .compare(this.version, that.version)
      .result();
  }
}
