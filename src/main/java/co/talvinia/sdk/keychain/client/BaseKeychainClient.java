/*
 * Builds the keychain service's REST endpoint URLs from a host and port that subclasses supply
 * through getKeychainHost and getKeychainPort. Each protected getter joins a base entry path with
 * an optional endpoint suffix, passes it through buildEndpointUrl to HttpBuilder.buildHttpUrl, and
 * keeps the result in its own Optional field. The first call to a getter builds its URL and later
 * calls return the stored one, so host and port are read once per endpoint: a subclass must return
 * its final values before any getter runs, and later changes are not picked up.
 */
package co.talvinia.sdk.keychain.client;

import co.talvinia.sdk.restapi.util.HttpBuilder;

import java.util.Optional;

import okhttp3.HttpUrl;

/**
 * This class composes keychain REST URLs based on host and port number
 */
abstract public class BaseKeychainClient {

    // Endpoint URI entries
    private static final String PRIVACY_SERVICE_ENTRY = "api/v1/service/";
    /**
     * Entry paths end with a slash, so an appended suffix forms one more segment, e.g.
     * api/v1/users/ plus count gives api/v1/users/count.
     */
    private static final String PRIVACY_CONSENT_ENTRY = "api/v1/consents/";
    private static final String PRIVACY_RESTRICTION_ENTRY = "api/v1/restrictions/";
    private static final String PRIVACY_DELETION_ENTRY = "api/v1/deletions/";
    private static final String PRIVACY_CONSENT_KEY_ENTRY = "api/v1/keys/";
    private static final String PRIVACY_USER_ENTRY = "api/v1/users/";
    private static final String PRIVACY_CRYPTO_ENTRY = "api/v1/crypto/";
    /**
     * Has no trailing slash and gets no suffix, so the path passed on is exactly
     * api/v1/consentcategory.
     */
    private static final String PRIVACY_CONSENT_CATEGORY_ENTRY = "api/v1/consentcategory";

    private static final String SERVICE_REFRESHTOKEN_ENDPOINT = "refreshtoken";
    private static final String CONSENTKEY_USERKEY_ENDPOINT = "key";

    private static final String USER_COUNT_ENDPOINT = "count";
    /**
     * Shares the value user with the existence-check suffix, so create and existence-check getters
     * build the same path api/v1/users/user, cached in separate fields.
     */
    private static final String USER_CREATE_ENDPOINT = "user";
    private static final String USER_EXISTENCE_CHECK_ENDPOINT = "user";
    /**
     * Soft and hard delete differ only in the last segment: api/v1/users/user/soft and
     * api/v1/users/user/hard.
     */
    private static final String USER_SOFT_DELETE_ENDPOINT = "user/soft";
    private static final String USER_HARD_DELETE_ENDPOINT = "user/hard";

    /**
     * Appended to api/v1/crypto/, giving api/v1/crypto/encrypt and api/v1/crypto/decrypt.
     */
    private static final String CRYPTO_ENCRYPT_ENDPOINT = "encrypt";
    private static final String CRYPTO_DECRYPT_ENDPOINT = "decrypt";

    /**
     * Private optionals, to store composed endpoints
     */
    // Authentication refresh token URL
    private Optional<HttpUrl> serviceRefreshTokenUrl = Optional.empty();
    // USer consents
    private Optional<HttpUrl> userConsentUrl = Optional.empty();
    // User restriction URL
    private Optional<HttpUrl> userRestrictionUrl = Optional.empty();
    // User deletion URL
    private Optional<HttpUrl> userDeletionUrl = Optional.empty();
    // Consent categories URL
    private Optional<HttpUrl> consentCategoryUrl = Optional.empty();
    // Consent key URL
    private Optional<HttpUrl> consentKeyUrl = Optional.empty();
    // User count URL
    private Optional<HttpUrl> userCountUrl = Optional.empty();
    // User Create URL
    private Optional<HttpUrl> userCreateUrl = Optional.empty();
    // User existence check URL
    private Optional<HttpUrl> userExistenceCheckUrl = Optional.empty();
    // User soft delete Url
    private Optional<HttpUrl> userSoftDeleteUrl = Optional.empty();
    // User hard delete Url
    private Optional<HttpUrl> userHardDeleteUrl = Optional.empty();
    // Crypto encrypt URL
    private Optional<HttpUrl> cryptoEncryptUrl = Optional.empty();
    // Crypto decrypt URL
    private Optional<HttpUrl> cryptoDecryptUrl = Optional.empty();
    // Get authentication refresh token in service endpoint
    protected HttpUrl getRefreshTokenUrl() {
        // Builds only while the Optional is empty; once set, the field is never cleared, so later
        // calls skip building and return api/v1/service/refreshtoken on the stored host.
        if (!serviceRefreshTokenUrl.isPresent()) {
            synchronized (serviceRefreshTokenUrl) {
                serviceRefreshTokenUrl = Optional.of(buildEndpointUrl(PRIVACY_SERVICE_ENTRY + SERVICE_REFRESHTOKEN_ENDPOINT));
            }
        }
        // Reached only with a value present: if building throws, the exception propagates before
        // this line.
        return serviceRefreshTokenUrl.get();
    }
    // Get user consent URL
    protected HttpUrl getUserConsentUrl() {
        // Used without a suffix, so the path keeps its trailing slash: api/v1/consents/.
        if (!userConsentUrl.isPresent()) {
            synchronized (userConsentUrl) {
                userConsentUrl = Optional.of(buildEndpointUrl(PRIVACY_CONSENT_ENTRY));
            }
        }
        return userConsentUrl.get();
    }

    protected HttpUrl getUserRestrictionUrl() {
        // Same lazy pattern with the bare entry path api/v1/restrictions/, trailing slash
        // included.
        if (!userRestrictionUrl.isPresent()) {
            synchronized (userRestrictionUrl) {
                userRestrictionUrl = Optional.of(buildEndpointUrl(PRIVACY_RESTRICTION_ENTRY));
            }
        }
        return userRestrictionUrl.get();
    }

    protected HttpUrl getUserDeletionUrl() {
        // Bare entry path again, giving api/v1/deletions/.
        if (!userDeletionUrl.isPresent()) {
            synchronized (userDeletionUrl) {
                userDeletionUrl = Optional.of(buildEndpointUrl(PRIVACY_DELETION_ENTRY));
            }
        }
        return userDeletionUrl.get();
    }

    protected HttpUrl getConsentCategoryUrl() {
        if (!consentCategoryUrl.isPresent()) {
            synchronized (consentCategoryUrl) {
                consentCategoryUrl = Optional.of(buildEndpointUrl(PRIVACY_CONSENT_CATEGORY_ENTRY));
            }
        }
        return consentCategoryUrl.get();
    }



    protected HttpUrl getConsentKeyUrl() {
        if (!consentKeyUrl.isPresent()) {
            synchronized (consentKeyUrl) {
                // Joins the keys entry with key, giving api/v1/keys/key.
                consentKeyUrl = Optional.of(buildEndpointUrl(PRIVACY_CONSENT_KEY_ENTRY + CONSENTKEY_USERKEY_ENDPOINT));
            }
        }
        return consentKeyUrl.get();
    }

    protected HttpUrl getUserCountUrl() {
        if (!userCountUrl.isPresent()) {
            synchronized (userCountUrl) {
                userCountUrl = Optional.of(buildEndpointUrl(PRIVACY_USER_ENTRY + USER_COUNT_ENDPOINT));
            }
        }
        return userCountUrl.get();
    }

    protected HttpUrl getUserExistenceCheckUrl() {
        if (!userExistenceCheckUrl.isPresent()) {
            synchronized (userExistenceCheckUrl) {
                userExistenceCheckUrl = Optional.of(buildEndpointUrl(PRIVACY_USER_ENTRY + USER_EXISTENCE_CHECK_ENDPOINT));
            }
        }
        return userExistenceCheckUrl.get();
    }

    protected HttpUrl getUserCreateUrl() {
        if (!userCreateUrl.isPresent()) {
            synchronized (userCreateUrl) {
                userCreateUrl = Optional.of(buildEndpointUrl(PRIVACY_USER_ENTRY + USER_CREATE_ENDPOINT));
            }
        }
        return userCreateUrl.get();
    }

    /**
     * Soft and hard delete keep separate cached fields, so each URL is built on its own first use.
     */
    protected HttpUrl getUserSoftDeletUrl() {
        if (!userSoftDeleteUrl.isPresent()) {
            synchronized (userSoftDeleteUrl) {
                userSoftDeleteUrl = Optional.of(buildEndpointUrl(PRIVACY_USER_ENTRY + USER_SOFT_DELETE_ENDPOINT));
            }
        }
        return userSoftDeleteUrl.get();
    }

    protected HttpUrl getUserHardDeletUrl() {
        if (!userHardDeleteUrl.isPresent()) {
            synchronized (userHardDeleteUrl) {
                userHardDeleteUrl = Optional.of(buildEndpointUrl(PRIVACY_USER_ENTRY + USER_HARD_DELETE_ENDPOINT));
            }
        }
        return userHardDeleteUrl.get();
    }

    protected HttpUrl getCryptoEncryptUrl() {
        if (!cryptoEncryptUrl.isPresent()) {
            synchronized (cryptoEncryptUrl) {
                cryptoEncryptUrl = Optional.of(buildEndpointUrl(PRIVACY_CRYPTO_ENTRY + CRYPTO_ENCRYPT_ENDPOINT));
            }
        }
        return cryptoEncryptUrl.get();
    }

    protected HttpUrl getCryptoDecryptUrl() {
        if (!cryptoDecryptUrl.isPresent()) {
            synchronized (cryptoDecryptUrl) {
                cryptoDecryptUrl = Optional.of(buildEndpointUrl(PRIVACY_CRYPTO_ENTRY + CRYPTO_DECRYPT_ENDPOINT));
            }
        }
        return cryptoDecryptUrl.get();
    }

    /**
     * The only place host and port are read; every getter passes its whole joined path as one
     * string.
     */
    private HttpUrl buildEndpointUrl(String pathSegments) {
        return HttpBuilder.buildHttpUrl(getKeychainHost(), getKeychainPort(), pathSegments);
    }

    /**
     * Get the keychain host
     */
    public abstract String getKeychainHost();

    /**
     * Get the keychain port
     */
    public abstract int getKeychainPort();


}
