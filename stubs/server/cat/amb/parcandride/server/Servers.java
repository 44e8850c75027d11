// Stand-in for the app's two remote services as one local setup: starts the sign-in server
// (KeycloakServer, HTTPS) and the P+R backend (BackendServer, HTTP) on loopback, points the app at
// them through the system properties it reads, and makes this JVM trust the sign-in certificate.
package cat.amb.parcandride.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class Servers {
    public static final String API_URL_PROPERTY = "parcandride.api.url";
    public static final String KEYCLOAK_URL_PROPERTY = "parcandride.keycloak.url";

    private static KeycloakServer keycloak;
    private static BackendServer backend;

    private Servers() {}

    /** Starts both servers once (later calls do nothing) and sets the app's URL properties. */
    public static synchronized void start() {
        if (keycloak != null) return;
        initJdkTls();
        try {
            KeycloakServer k = new KeycloakServer();
            k.start();
            BackendServer b = new BackendServer(k);
            int backendPort = b.start();
            trust(k);
            System.setProperty(API_URL_PROPERTY, "http://127.0.0.1:" + backendPort + "/parkride/");
            System.setProperty(KEYCLOAK_URL_PROPERTY, k.issuer());
            keycloak = k;
            backend = b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized KeycloakServer keycloak() { return keycloak; }

    public static synchronized BackendServer backend() { return backend; }

    /**
     * Default HTTPS trust for this JVM: the sign-in server's certificate plus the JVM's usual CAs.
     * The certificate names IP 127.0.0.1 and localhost, so the default host name check passes.
     */
    private static void trust(KeycloakServer k) {
        try {
            List<X509TrustManager> managers = new ArrayList<>();
            managers.add(x509(k.trustManagers()));
            TrustManagerFactory system = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            system.init((KeyStore) null);
            managers.add(x509(system.getTrustManagers()));
            X509TrustManager either = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    managers.get(1).checkClientTrusted(chain, authType);
                }
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    CertificateException last = null;
                    for (X509TrustManager m : managers) {
                        try { m.checkServerTrusted(chain, authType); return; } catch (CertificateException e) { last = e; }
                    }
                    throw last;
                }
                @Override public X509Certificate[] getAcceptedIssuers() {
                    List<X509Certificate> all = new ArrayList<>();
                    for (X509TrustManager m : managers) all.addAll(List.of(m.getAcceptedIssuers()));
                    return all.toArray(new X509Certificate[0]);
                }
            };
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(null, new TrustManager[] {either}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("cannot trust the sign-in certificate", e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers; the JDK's TLS classes then fail
     * to initialise (Conscrypt rejects the binary-field curves they list), which breaks every HTTPS
     * call in this JVM. So they are initialised here once with the JDK's own providers only.
     */
    private static void initJdkTls() {
        Provider[] before = Security.getProviders();
        boolean[] removed = new boolean[before.length];
        for (int i = 0; i < before.length; i++) {
            ClassLoader loader = before[i].getClass().getClassLoader();
            if (loader != null && loader != ClassLoader.getPlatformClassLoader()) {
                Security.removeProvider(before[i].getName());
                removed[i] = true;
            }
        }
        try {
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(null, null, null);
            ctx.createSSLEngine();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            for (int i = 0; i < before.length; i++) {
                if (removed[i]) Security.insertProviderAt(before[i], i + 1);
            }
        }
    }

    private static X509TrustManager x509(TrustManager[] managers) {
        for (TrustManager m : managers) if (m instanceof X509TrustManager) return (X509TrustManager) m;
        throw new IllegalStateException("no X509TrustManager");
    }
}
