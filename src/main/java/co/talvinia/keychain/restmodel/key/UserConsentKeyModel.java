/*
 * Pairs a user id with a set of consent keys; Lombok supplies both constructors, accessors,
 * equality over both fields and toString.
 */
package co.talvinia.keychain.restmodel.key;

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
public class UserConsentKeyModel {

  private String userId;

  private Set<ConsentKeyModel> keys;
}
