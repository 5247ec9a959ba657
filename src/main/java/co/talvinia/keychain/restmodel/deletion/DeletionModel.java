/*
 * Carries the category titles chosen for deletion; as a set, repeated titles collapse to one
 * entry.
 */
package co.talvinia.keychain.restmodel.deletion;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DeletionModel {

  /**
   * Package-private rather than private, so classes in this package can reach it without the
   * getter.
   */
  Set<String> deletionCategoryTitles;
}
