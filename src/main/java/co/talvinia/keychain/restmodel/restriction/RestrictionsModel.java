/*
 * Wraps a set of restrictions; Lombok generates accessors, equals, hashCode and toString.
 */
package co.talvinia.keychain.restmodel.restriction;

import java.util.Set;

import lombok.Data;

@Data
public class RestrictionsModel {
    /**
     * Set membership uses the generated equals, so two entries with the same title but different
     * restricted flags are both kept.
     */
    private Set<RestrictionModel> restrictions;
}
