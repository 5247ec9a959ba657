/*
 * Request payload of user id, consent category and encoded data; only the default constructor
 * exists, so setters fill it.
 */
package co.talvinia.keychain.restmodel.crypto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CryptoRequestBody {

  private String userId;
  private String consentCategory;
  private String encodedData;
}
