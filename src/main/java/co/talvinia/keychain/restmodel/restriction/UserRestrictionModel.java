/*
 * Pairs a user ID with that user's set of category restrictions, the payload passed to
 * setUserRestriction and returned by getUserRestriction.
 */
package co.talvinia.keychain.restmodel.restriction;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserRestrictionModel {
    private String userId;
    private Set<RestrictionModel> restrictions;
}
