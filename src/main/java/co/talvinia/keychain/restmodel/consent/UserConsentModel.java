/*
 * Associates a user identifier with that user's set of consent entries, with Lombok-generated
 * constructors, accessors and equality over both fields.
 */
package co.talvinia.keychain.restmodel.consent;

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
public class UserConsentModel {

  private String userId;

  private Set<ConsentModel> consents;
}
