/*
 * Builds and holds one shared Retrofit instance for the admin API, and keeps it reachable when a
 * domain fails. initialize loads a cached domain into preferredDomain, and getClient lazily builds
 * the client. Every request then passes through DomainFallbackInterceptor, which tries each domain
 * in turn, and VpnAwareProxySelector, which uses the local SOCKS port only while the VPN is
 * connected and the port answers. A non-preferred domain that answers becomes preferredDomain and
 * is persisted through DomainManager. updateBaseUrl and fallbackToNextDomain instead replace the
 * whole Retrofit instance, keyed on currentBaseUrl.
 */
package com.taldelio.app.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldelio.app.models.SubscriptionPlan;
import com.taldelio.app.utils.DomainManager;
import com.taldelio.app.vpn.TaldeLioService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static final String TAG = "RetrofitClient";


    /**
     * Order matters: fallback attempts, getNextDomainIndex and extractDomain all walk this list
     * front to back, and the first entry is the default when nothing better is known.
     */
    public static final List<String> DOMAIN_LIST = Arrays.asList(
            "https://service-one.example",
            "https://service-two.example",
            "https://service-three.example"
    );

    /**
     * Volatile because the interceptor reads it on OkHttp threads while onDomainSwitched writes
     * it. It decides which domain each request tries first.
     */
    private static volatile String preferredDomain = DOMAIN_LIST.get(0);

    /**
     * Base URL of the instance held in retrofit. It stays null until getClient or updateBaseUrl
     * runs.
     */
    private static String currentBaseUrl;
    private static int currentDomainIndex = 0;
    private static Retrofit retrofit = null;
    private static Context appContext;

    private static final int CONNECT_TIMEOUT_SECONDS = 12;
    private static final int READ_TIMEOUT_SECONDS = 15;
    private static final int WRITE_TIMEOUT_SECONDS = 15;

    private static final String LOCAL_SOCKS_HOST = "127.0.0.1";
    private static final int LOCAL_SOCKS_PORT = 10808;

    /**
     * Call before the first getClient so the persisted domain is used from the start. A null cache
     * or any DomainManager failure keeps the first list entry.
     */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
        try {
            DomainManager domainManager = DomainManager.getInstance(appContext);
            String cachedDomain = domainManager.getCachedDomain();
            if (cachedDomain != null) {
                preferredDomain = cachedDomain;
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not load cached domain: " + e.getMessage());
        }
    }

    /**
     * Builds once on first use and then returns the same instance until updateBaseUrl replaces it.
     * Callers that kept an older instance keep using it.
     */
    public static Retrofit getClient() {
        if (retrofit == null) {
            String baseUrl = getBaseUrl();
            currentBaseUrl = baseUrl;
            retrofit = buildRetrofit(baseUrl);
        }
        return retrofit;
    }

    private static String getBaseUrl() {
        return preferredDomain + "/huaxialinkadmin/admin/";
    }

    /**
     * The base URL mainly supplies the path, since DomainFallbackInterceptor rewrites scheme, host
     * and port on every request. The fallback interceptor is added before the logger, so each
     * retargeted attempt is logged on its own. An unreachable network can cost a 12 s connect
     * timeout per domain before the call fails.
     */
    private static Retrofit buildRetrofit(String baseUrl) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .proxySelector(new VpnAwareProxySelector())
                .addInterceptor(new DomainFallbackInterceptor())
                .addInterceptor(logging);

        // Every String[] field in responses is decoded by the plan features deserializer, and
        // lenient mode accepts slightly malformed JSON.
        Gson gson = new GsonBuilder()
                .setLenient()
                .registerTypeAdapter(String[].class, new SubscriptionPlan.FeaturesDeserializer())
                .create();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpBuilder.build())
                .build();
    }

    // Sends API traffic through the local SOCKS proxy while the VPN is connected and the proxy answers.
    private static class VpnAwareProxySelector extends ProxySelector {

        private static final long PROBE_CACHE_MS = 5_000L;

        private static final List<Proxy> DIRECT = Collections.singletonList(Proxy.NO_PROXY);
        private static final List<Proxy> VIA_TUNNEL = Collections.singletonList(
                new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(LOCAL_SOCKS_HOST, LOCAL_SOCKS_PORT)));

        private volatile long lastProbeMs = 0L;
        private volatile boolean lastProbeAlive = false;

        @Override
        public List<Proxy> select(URI uri) {
            try {
                TaldeLioService service = TaldeLioService.getInstance();
                if (service == null || !service.isConnected()) return DIRECT;
                return isLocalSocksAlive() ? VIA_TUNNEL : DIRECT;
            } catch (Throwable t) {
                Log.w(TAG, "Proxy selection failed, going direct: " + t.getMessage());
                return DIRECT;
            }
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // Zeroing the timestamp expires the cached probe, so the next select re-checks the
            // port instead of trusting a stale alive result for up to 5 s.
            lastProbeMs = 0L;
            Log.w(TAG, "Connect failed via " + sa + " for " + uri + ": " + ioe.getMessage());
        }

        private boolean isLocalSocksAlive() {
            long now = System.currentTimeMillis();
            // Example: after a probe at 10 000 ms, a call at 14 000 ms reuses the result (4 000 <
            // 5 000), and a call at 15 000 ms probes again.
            if (now - lastProbeMs < PROBE_CACHE_MS) return lastProbeAlive;

            boolean alive;
            Socket s = null;
            try {
                s = new Socket();
                // A 300 ms loopback connect only shows that something listens on the port. It does
                // not speak SOCKS.
                s.connect(new InetSocketAddress(LOCAL_SOCKS_HOST, LOCAL_SOCKS_PORT), 300);
                alive = true;
            } catch (Exception e) {
                alive = false;
            } finally {
                if (s != null) try { s.close(); } catch (IOException ignored) {}
            }
            lastProbeAlive = alive;
            lastProbeMs = now;
            return alive;
        }
    }

    // Tries the preferred domain first, then the remaining ones, and remembers the one that answered.
    private static class DomainFallbackInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();

            // Builds the try order: preferred domain first, then the rest in list order, skipping
            // the preferred one. Example: a preferred second entry gives second, first, third. A
            // cached domain outside the list yields four attempts.
            List<String> order = new ArrayList<>();
            order.add(preferredDomain);
            for (String d : DOMAIN_LIST) {
                if (!d.equals(preferredDomain)) order.add(d);
            }
            if (order.size() > 1) {
                Log.d(TAG, original.method() + " " + original.url()
                        + " \u2014 will try " + String.join(" -> ", order) + " in order");
            }

            IOException lastFailure = null;
            for (int i = 0; i < order.size(); i++) {
                String domain = order.get(i);
                Request attempt = retarget(original, domain);
                try {
                    // Any HTTP response, error codes included, counts as success. Only an
                    // IOException moves on to the next domain.
                    Response resp = chain.proceed(attempt);
                    // i > 0 means the preferred domain failed in this call, so the one that
                    // answered becomes preferred for later requests.
                    if (i > 0) {
                        onDomainSwitched(domain);
                    }
                    return resp;
                } catch (IOException e) {
                    lastFailure = e;
                    boolean hasNext = i < order.size() - 1;
                    Log.w(TAG, domain + " unreachable (" + e.getMessage() + ")"
                            + (hasNext ? ", trying " + order.get(i + 1) : ", no domains left"));
                }
            }
            // order always holds at least one entry, so lastFailure is set whenever the loop ends
            // without returning. Earlier failures are only logged.
            throw lastFailure;
        }

        /**
         * Keeps the original path, query, headers and body and swaps only scheme, host and port.
         * Because of this, the API path from the base URL survives every retarget.
         */
        private Request retarget(Request original, String domain) {
            HttpUrl target = HttpUrl.parse(domain);
            HttpUrl newUrl = original.url().newBuilder()
                    .scheme(target.scheme())
                    .host(target.host())
                    .port(target.port())
                    .build();
            return original.newBuilder().url(newUrl).build();
        }
    }

    /**
     * The equality check makes a repeated switch to the same domain a no-op. Retrofit is not
     * rebuilt, because the interceptor already retargets each request.
     */
    private static synchronized void onDomainSwitched(String domain) {
        if (domain.equals(preferredDomain)) return;
        Log.w(TAG, "Switching active domain to " + domain + " (previous domain unreachable)");
        preferredDomain = domain;
        currentBaseUrl = domain + "/huaxialinkadmin/admin/";
        if (appContext != null) {
            try {
                DomainManager.getInstance(appContext).setCurrentDomain(domain);
            } catch (Exception e) {
                Log.e(TAG, "Error persisting switched domain: " + e.getMessage());
            }
        }
    }

    /**
     * Rebuilds only when the derived base URL differs. Before any client exists currentBaseUrl is
     * null, so the first call always builds. preferredDomain is left unchanged, so the interceptor
     * still tries it first.
     */
    public static void updateBaseUrl(String newDomain) {
        String newBaseUrl = newDomain + "/huaxialinkadmin/admin/";
        if (!newBaseUrl.equals(currentBaseUrl)) {
            Log.d(TAG, "Updating base URL from " + currentBaseUrl + " to " + newBaseUrl);
            currentBaseUrl = newBaseUrl;
            retrofit = buildRetrofit(newBaseUrl);
            if (appContext != null) {
                try {
                    DomainManager.getInstance(appContext).setCurrentDomain(newDomain);
                } catch (Exception e) {
                    Log.e(TAG, "Error saving domain to DomainManager: " + e.getMessage());
                }
            }
        }
    }

    public static synchronized void fallbackToNextDomain() {
        Log.w(TAG, "Current domain blocked, attempting fallback...");
        String currentDomain = extractDomain(currentBaseUrl);
        int nextIndex = getNextDomainIndex(currentDomain);
        if (nextIndex >= 0 && nextIndex < DOMAIN_LIST.size()) {
            String nextDomain = DOMAIN_LIST.get(nextIndex);
            Log.d(TAG, "Falling back from " + currentDomain + " to " + nextDomain);
            updateBaseUrl(nextDomain);
        } else {
            Log.e(TAG, "No more domains to fallback to");
        }
    }

    /**
     * Example with three entries: index 2 gives (2 + 1) % 3 = 0, so the last entry wraps to the
     * first. An unknown domain returns 0.
     */
    private static int getNextDomainIndex(String currentDomain) {
        for (int i = 0; i < DOMAIN_LIST.size(); i++) {
            if (DOMAIN_LIST.get(i).equals(currentDomain)) {
                return (i + 1) % DOMAIN_LIST.size();
            }
        }
        return 0;
    }

    /**
     * Matches by prefix. A null or unmatched URL, such as one built from a cached domain outside
     * the list, maps to the first entry.
     */
    private static String extractDomain(String url) {
        if (url == null) return DOMAIN_LIST.get(0);
        for (String domain : DOMAIN_LIST) {
            if (url.startsWith(domain)) {
                return domain;
            }
        }
        return DOMAIN_LIST.get(0);
    }

    /**
     * Before getClient has run, this reports the URL that would be built from preferredDomain.
     */
    public static String getCurrentBaseUrl() {
        return currentBaseUrl != null ? currentBaseUrl : getBaseUrl();
    }
}
