/*
 * A consent category as the keychain service lists it, known only by its title, so Lombok's
 * equality and hash depend on the title alone.
 */
package co.talvinia.keychain.restmodel.category;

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
public class ConsentCategoryModel implements Serializable {

  private static final long serialVersionUID = 1L;

  private String title;
}
