/*
 * Wraps a single consent decision into a user consent model. The category and granted flag become
 * one ConsentModel, held in an immutable one-element set alongside the user id.
 */
package co.talvinia.sdk.keychain.util;

import co.talvinia.keychain.restmodel.consent.ConsentModel;
import co.talvinia.keychain.restmodel.consent.UserConsentModel;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ConsentBuilder {

  public static UserConsentModel buildUserConsent(String userId,
                                                  String category,
                                                  boolean granted) {
    Set<ConsentModel> consents = ImmutableSet.of(new ConsentModel(category, granted));
    return new UserConsentModel(userId, consents);
  }
}
