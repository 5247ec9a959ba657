/*
 * Carries the token the auth server returns; RestClient.authenticate fills it from JSON and keeps
 * getToken as its bearer token.
 */
package co.talvinia.cerberus.restmodel.account;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class AuthResponseModel {

  private String token;
}
