/*
 * Value object pairing a consent category title with whether consent is granted; Lombok supplies
 * both constructors, accessors, and equality over both fields.
 */
package co.talvinia.keychain.restmodel.consent;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ConsentModel implements Serializable {

  private static final long serialVersionUID = 1L;

  private String categoryTitle;

  /**
   * Boxed, so it can hold null as well as true or false.
   */
  private Boolean granted;
}
