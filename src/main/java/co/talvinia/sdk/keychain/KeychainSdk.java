/*
 * Collects connection, credential and cache settings through a fluent builder and turns them into
 * a blocking KeychainClient or an AsyncKeychainClient. Callers start at builder(), chain setters
 * in any order, then call build or buildAsync. Unset fields keep their defaults: keychain port
 * 8080, cache size 5000, expiry 3600 seconds, pool size 10, auth port 0 and a null serviceKey.
 * Setters only store values, so nothing is checked before the client is built, except serviceKey,
 * which rejects null at once.
 */
package co.talvinia.sdk.keychain;

import co.talvinia.sdk.keychain.client.AsyncKeychainClient;
import co.talvinia.sdk.keychain.client.KeychainClient;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class KeychainSdk {

    static final long DEFAULT_CACHE_SIZE = 5000;
    static final long DEFAULT_CACHE_EXPIRE_SECONDS = 3600;
    static final int DEFAULT_THREAD_POOL_SIZE = 10;

    public static class KeychainSdkBuilder {
        private String keychainHost;
        private int keychainPort = 8080;
        private String authHost;
        private int authPort;
        private String serviceName;
        private String servicePassword;
        private String serviceKey = null;

        private long cacheSize = DEFAULT_CACHE_SIZE;
        private long cacheExpireInSeconds = DEFAULT_CACHE_EXPIRE_SECONDS;
        private int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;

        /**
         * Package-private, so code outside this package obtains a builder only through builder().
         */
        KeychainSdkBuilder() {}

        @Nonnull
        public KeychainSdkBuilder keychainHost(String keychainHost) {
            this.keychainHost = keychainHost;
            return this;
        }

        public KeychainSdkBuilder keychainPort(int keychainPort) {
            this.keychainPort = keychainPort;
            return this;
        }

        @Nonnull
        public KeychainSdkBuilder authHost(String authHost) {
            this.authHost = authHost;
            return this;
        }

        @Nonnull
        public KeychainSdkBuilder authPort(int authPort) {
            this.authPort = authPort;
            return this;
        }

        @Nonnull
        public KeychainSdkBuilder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        @Nonnull
        public KeychainSdkBuilder servicePassword(String servicePassword) {
            this.servicePassword = servicePassword;
            return this;
        }

        public KeychainSdkBuilder serviceKey(String serviceKey) {
            // Throws NullPointerException for null; leaving this setter uncalled is the only way
            // to keep serviceKey null.
            Preconditions.checkNotNull(serviceKey);
            this.serviceKey = serviceKey;
            return this;
        }

        public KeychainSdkBuilder cacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public KeychainSdkBuilder cacheExpireInSeconds(long cacheExpireInSeconds) {
            this.cacheExpireInSeconds = cacheExpireInSeconds;
            return this;
        }

        /**
         * Read only by buildAsync; build ignores it.
         */
        public KeychainSdkBuilder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        /**
         * Each call creates a new client from the builder's current values, so one builder can
         * produce several independent clients.
         */
        public KeychainClient build() {
            return new KeychainClient(keychainHost, keychainPort, authHost, authPort, serviceName, servicePassword,
                serviceKey, cacheSize, cacheExpireInSeconds);
        }

        /**
         * Builds its own KeychainClient rather than reusing one from build, then wraps it with a
         * pool of threadPoolSize threads.
         */
        public AsyncKeychainClient buildAsync() {
            return new AsyncKeychainClient(new KeychainClient(keychainHost, keychainPort, authHost, authPort,
                    serviceName, servicePassword, serviceKey, cacheSize, cacheExpireInSeconds), threadPoolSize);
        }
    }

    public static KeychainSdkBuilder builder() {
        return new KeychainSdkBuilder();
    }
}
