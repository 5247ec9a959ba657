/*
 * Binds a user identifier to the deletion request for that user; equality compares both fields,
 * including the nested model's titles.
 */
package co.talvinia.keychain.restmodel.deletion;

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
public class UserDeletionModel {

  private String userId;

  private DeletionModel deletionModel;
}
