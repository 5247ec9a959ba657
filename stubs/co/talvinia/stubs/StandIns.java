package co.talvinia.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the stand-ins for the auth server and the keychain service on loopback. Settings are
 * system properties: auth.port, keychain.port, categories (comma-separated), service.name,
 * service.password and service.key.
 */
public class StandIns {

  public static void main(String[] args) throws IOException {
    List<HttpServer> servers = start(
        Integer.getInteger("auth.port", 8081),
        Integer.getInteger("keychain.port", 8080),
        Arrays.asList(System.getProperty("categories", "marketing,analytics,personalization").split(",")),
        System.getProperty("service.name", "example-service"),
        System.getProperty("service.password", "example-password"),
        System.getProperty("service.key", "example-service-key"));
    System.out.println("Stand-in auth server on port " + servers.get(0).getAddress().getPort()
        + ", stand-in keychain service on port " + servers.get(1).getAddress().getPort());
  }

  /** Starts both on the given ports (0 picks a free one): the auth server first. */
  public static List<HttpServer> start(int authPort, int keychainPort, List<String> categories,
      String serviceName, String servicePassword, String serviceKey) throws IOException {
    AuthStandIn auth = new AuthStandIn(serviceName, servicePassword);
    HttpServer authServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), authPort), 0);
    authServer.createContext("/api/v1/account/authenticate", auth);
    HttpServer keychainServer =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), keychainPort), 0);
    keychainServer.createContext("/", new KeychainStandIn(auth, categories, serviceKey));
    authServer.start();
    keychainServer.start();
    return List.of(authServer, keychainServer);
  }
}
