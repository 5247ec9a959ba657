/*
 * Serializable key for one consent category and key generation; it has only the all-args
 * constructor, with no no-arg constructor.
 */
package co.talvinia.keychain.restmodel.key;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor()
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ConsentKeyModel implements Serializable {

  private static final long serialVersionUID = 0L;

  private String category;

  private Long keyGeneration;

  /**
   * Lombok equality compares this array by content, while the getter hands out the same array
   * instance.
   */
  private byte[] key;
}
