/*
 * Serializable pair marking one consent category title as restricted or not; Lombok generates
 * accessors, both constructors, equals and hashCode over both fields.
 */
package co.talvinia.keychain.restmodel.restriction;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RestrictionModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String categoryTitle;
    private Boolean restricted;

}
