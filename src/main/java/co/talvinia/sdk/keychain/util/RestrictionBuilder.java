/*
 * Wraps a single restriction decision into a user restriction model. The category and restricted
 * flag become one RestrictionModel, placed in an immutable one-element set with the user id, in
 * the same shape as the consent builder.
 */
package co.talvinia.sdk.keychain.util;

import co.talvinia.keychain.restmodel.restriction.RestrictionModel;
import co.talvinia.keychain.restmodel.restriction.UserRestrictionModel;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class RestrictionBuilder {

  public static UserRestrictionModel buildUserRestriction(String userId,
                                                          String category,
                                                          boolean restricted) {
    Set<RestrictionModel> restrictions =
        ImmutableSet.of(new RestrictionModel(category, restricted));
    return new UserRestrictionModel(userId, restrictions);
  }
}
