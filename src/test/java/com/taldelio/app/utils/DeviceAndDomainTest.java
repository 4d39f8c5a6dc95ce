/*
 * Starts a JDK HttpServer on a free loopback port before each test; it records every request path,
 * answers 404 with no body, and is stopped after the test. The domain test stores that server's
 * URL in DomainManager, builds the Retrofit client afterwards so it picks the URL up, and checks
 * the path a request arrives at and how connectivity is judged. The hash test calls DeviceUtils
 * twice on the same application.
 */
package com.taldelio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.taldelio.app.api.RetrofitClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The device hash that accounts and trials key on, and the domain setting that points every API
 * request at its server, against a JDK HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndDomainTest {

    /**
     * A one-call Retrofit interface, used only to see the full path the client's base URL gives to
     * the relative "ping".
     */
    interface PingService {
        @GET("ping")
        Call<ResponseBody> ping();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, because the server's handler thread adds paths while the test thread reads
     * them.
     */
    private final List<String> requestedPaths = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String domain;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestedPaths.add(exchange.getRequestURI().getPath());
            // A length of -1 sends no body; the 404 shows that any HTTP reply, even an error,
            // counts as reachable.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // Port 0 picked any free port, so the real port is read back from the bound address.
        domain = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void deviceHashIsStableAndLongEnoughForItsShortForm() {
        String hash = DeviceUtils.generateDeviceHash(app);

        assertEquals(hash, DeviceUtils.generateDeviceHash(app));
        assertTrue(hash.length() >= 16);
    }

    @Test
    public void storedDomainIsWhereApiRequestsGoAndAnyHttpReplyCountsAsReachable() throws Exception {
        DomainManager domainManager = DomainManager.getInstance(app);
        domainManager.setCurrentDomain(domain);
        // The client is initialized after the domain is stored so its base URL comes from
        // DomainManager.
        RetrofitClient.initialize(app);

        RetrofitClient.getClient().create(PingService.class).ping().execute();

        assertEquals(domain, domainManager.getCurrentDomain());
        // The relative path "ping" lands under /huaxialinkadmin/admin/, so the client's base URL
        // carries that prefix after the domain.
        assertEquals(List.of("/huaxialinkadmin/admin/ping"), requestedPaths);
        assertTrue(domainManager.testDomainConnectivity(domain));

        // Binding and closing a ServerSocket yields a port with nothing listening, where the
        // connectivity check must fail.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(domainManager.testDomainConnectivity("http://127.0.0.1:" + closedPort));
    }
}
