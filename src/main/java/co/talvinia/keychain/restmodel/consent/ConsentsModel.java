/*
 * Holds a set of consent entries; element equality covers title and flag, so one title can appear
 * twice with different flags.
 */
package co.talvinia.keychain.restmodel.consent;

import java.util.Set;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ConsentsModel {

  private Set<ConsentModel> consents;
}
