/*
 * Runs each blocking KeychainClient call on a fixed pool of daemon threads and hands back a
 * CompletableFuture. Every method follows one pattern: the call runs inside supplyAsync or
 * runAsync on the shared executor, and any exception is wrapped in CompletionException, because
 * the Supplier and Runnable lambdas cannot throw checked exceptions. The wrapped client is also
 * returned by getSyncClient and handed to the KeychainEncryptor built in the constructor, so
 * blocking, asynchronous and encryptor calls all go through one client instance.
 */
package co.talvinia.sdk.keychain.client;

import co.talvinia.cerberus.restmodel.account.AuthResponseModel;
import co.talvinia.keychain.restmodel.category.ConsentCategoryModel;
import co.talvinia.keychain.restmodel.consent.UserConsentModel;
import co.talvinia.keychain.restmodel.deletion.UserDeletionModel;
import co.talvinia.keychain.restmodel.restriction.UserRestrictionModel;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AsyncKeychainClient {

    /**
     * Fixed-size pool: with 10 threads and 25 pending calls, 10 run and 15 wait in the pool's
     * queue.
     */
    private final Executor executor;
    private final KeychainClient keychainClient;
    private final KeychainEncryptor keychainEncryptor;

    /**
     * Returns the very instance the async methods use, so anything done through it affects their
     * calls too.
     */
    public KeychainClient getSyncClient() {
        return keychainClient;
    }

    public AsyncKeychainClient(KeychainClient keychainClient, int threadPoolSize) {
        // Executors.newFixedThreadPool rejects a size below 1 with IllegalArgumentException, so
        // threadPoolSize must be positive. Daemon threads let the application exit.
        this.executor = Executors.newFixedThreadPool(threadPoolSize,
            new ThreadFactoryBuilder().setDaemon(true).build());
        this.keychainClient = keychainClient;
        // The encryptor is built over the same client instance rather than a second one.
        this.keychainEncryptor = new KeychainEncryptor(keychainClient);
    }

    public KeychainEncryptor getEncryptor() {
        return this.keychainEncryptor;
    }

    /**
     * A failure surfaces from join as CompletionException and from get as ExecutionException, each
     * with the original exception as its cause.
     */
    public CompletableFuture<AuthResponseModel> authenticateAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return keychainClient.authenticate();
            } catch (Exception e) {
                // Throwing CompletionException directly keeps the future from wrapping it a second
                // time, so the cause stays the client's exception.
                throw new CompletionException(e);
            }
        }, executor);
    }

    public CompletableFuture<List<ConsentCategoryModel>> getConsentCategoriesAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return keychainClient.getCategories();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    public CompletableFuture<Void> setUserConsentAsync(UserConsentModel consent) {
        // runAsync gives a Void future that completes with null once setUserConsent returns.
        return CompletableFuture.runAsync(() -> {
            try {
                keychainClient.setUserConsent(consent);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    public CompletableFuture<UserConsentModel> getUserConsentAsync(String userId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return keychainClient.getUserConsent(userId);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    public CompletableFuture<Void> setUserRestrictionAsync(UserRestrictionModel restriction) {
        return CompletableFuture.runAsync(() -> {
            try {
                keychainClient.setUserRestriction(restriction);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    public CompletableFuture<UserRestrictionModel> getUserRestrictionAsync(String userId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return keychainClient.getUserRestriction(userId);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    public CompletableFuture<Void> setUserDeletionAsync(UserDeletionModel deletionModel) {
        return CompletableFuture.runAsync(() -> {
            try {
                keychainClient.setUserDeletion(deletionModel);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * The future completes with the Long that getUserCount returns, unchanged.
     */
    public CompletableFuture<Long> getUserCountAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return keychainClient.getUserCount();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    public CompletableFuture<Void> createUserAsync(String userId) {
        return CompletableFuture.runAsync(() -> {
            try {
                keychainClient.createUser(userId);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    public CompletableFuture<Void> deleteUserAsync(String userId, boolean hardDelete) {
        return CompletableFuture.runAsync(() -> {
            try {
                // hardDelete is forwarded unchanged to the blocking deleteUser.
                keychainClient.deleteUser(userId, hardDelete);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Encrypt a byte array for the user and category
     *
     * @param plainText The raw data that will be encrypted
     * @return An encrypted byte array
     */
    public CompletableFuture<byte[]> encryptAsync(String userId, String category, byte[] plainText) {
        // The lambda captures the array reference, so plainText is read only when the task runs on
        // a pool thread; changing the array after this call can change what gets encrypted.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return keychainClient.encrypt(userId, category, plainText);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Decrypt a byte array for the user and category
     *
     * @param cryptedText The crypted data that will be decrypted
     * @return A decrypted byte array
     */
    public CompletableFuture<byte[]> decryptAsync(String userId, String category, byte[] cryptedText) {
        // As with encryptAsync, cryptedText is read only when the task runs, and the future
        // completes with decrypt's result or exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return keychainClient.decrypt(userId, category, cryptedText);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }
}
