/*
 * Holds one process-wide Volley RequestQueue and the TLS trust setup built around a certificate
 * bundled as R.raw.cert. getInstance creates the object once with the first context it is given.
 * addToRequestQueue tags each request, clears the queue cache and sends the request uncached.
 * getSocketFactory returns an SSLContext factory that trusts only the bundled certificate, and it
 * also installs a host check for two fixed names. As a further step it sets the default
 * HttpsURLConnection factory to one from createSslSocketFactory, which accepts a chain that passes
 * either the bundled certificate or the platform trust store.
 */
package cat.amb.parcandride.services;

import android.content.Context;

import cat.amb.parcandride.R;
import cat.amb.parcandride.utils.VolleyToolboxExtension;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AppSingleton {

    private static AppSingleton mAppSingletonInstance;
    /**
     * Static and set by the constructor, which runs only once. getCert reads resources through it;
     * while it is still null, getCert fails inside its try and returns null.
     */
    private static Context mContext;
    private RequestQueue mRequestQueue;
    /**
     * Caches the bundled certificate for createSslSocketFactory, which loads it on first need.
     * getSocketFactory uses its own local variable of the same name instead.
     */
    private static Certificate ca;
    private static Certificate hbgCa;

    /**
     * A failure while building the queue is only printed and leaves mRequestQueue null, so
     * getRequestQueue tries the build again on its next call.
     */
    private AppSingleton(Context context) {
        mContext = context;
        try {
            mRequestQueue = getRequestQueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so concurrent first calls create a single instance. Later calls do not use
     * overrideContext.
     */
    public static synchronized AppSingleton getInstance(Context overrideContext) {
        if (mAppSingletonInstance == null)
            mAppSingletonInstance = new AppSingleton(overrideContext);
        return mAppSingletonInstance;
    }


    private RequestQueue getRequestQueue() throws Exception {
        if (mRequestQueue == null) {
            mRequestQueue = VolleyToolboxExtension.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    /**
     * The whole cache is cleared before each add and caching is turned off for this request, so
     * every call goes to the network. If the queue cannot be built, the error is printed and the
     * request is dropped.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        try {
            getRequestQueue().getCache().clear();
            request.setShouldCache(false);
            getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SSLSocketFactory getSocketFactory() {

        CertificateFactory cf;
        Certificate ca;
        try {
            cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = mContext.getResources().openRawResource(R.raw.cert);
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty in-memory store that then holds only the bundled
            // CA.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);


            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // A host passes only when its name exactly equals one of the two fixed
                    // strings. Once this verifier is the default, HttpsURLConnection rejects every
                    // other host name.
                    return (hostname.compareTo("service.example") == 0 || hostname.compareTo("clients4.google.com") == 0);
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // This context trusts only the bundled certificate, and it is what the method returns.
            // The default HttpsURLConnection factory set next uses the wider rules from
            // createSslSocketFactory instead.
            context.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection.setDefaultSSLSocketFactory(createSslSocketFactory());

            return context.getSocketFactory();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when any step above throws, in which case the caller gets null instead of a
        // factory.
        return null;
    }

    /**
     * Builds a trust manager that tries the bundled certificate first and then the platform store.
     * If the certificate cannot be loaded, caTrustManager stays null and only the platform check
     * applies.
     */
    private static SSLSocketFactory createSslSocketFactory() throws Exception {
        if (ca == null) {
            ca = getCert();
        }

        X509TrustManager caManager = null;
        if (ca != null) {
            KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            caKeyStore.load(null, null);
            caKeyStore.setCertificateEntry("ca", ca);
            TrustManagerFactory caTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            caTmf.init(caKeyStore);
            caManager = findX509TrustManager(caTmf);
        }
        final X509TrustManager caTrustManager = caManager;

        TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore initialises the factory with the platform's default trusted CAs.
        defaultTmf.init((KeyStore) null);
        final X509TrustManager defaultTrustManager = findX509TrustManager(defaultTmf);

        TrustManager[] byPassTrustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {

            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The method returns normally when the bundled-CA manager accepts the chain. Its
                // CertificateException is caught so that the platform manager gets a turn, and a
                // rejection there reaches the caller.
                if (caTrustManager != null) {
                    try {
                        caTrustManager.checkServerTrusted(chain, authType);
                        return;
                    } catch (CertificateException e) {
                        // Not issued by the bundled certificate, try the platform trust store
                    }
                }

                // Also accept certificates that the platform trusts, such as those issued by the Google Internet Authority
                if (defaultTrustManager == null) {
                    // When no platform X509TrustManager was found, a chain that the bundled CA
                    // rejected is refused.
                    throw new CertificateException();
                }
                defaultTrustManager.checkServerTrusted(chain, authType);
            }


        }
        };

        SSLContext sslCtx = SSLContext.getInstance("TLS");
        sslCtx.init(null, byPassTrustManagers, new SecureRandom());

        return sslCtx.getSocketFactory();
    }

    /**
     * Returns the first X509TrustManager that the factory produced, or null if there is none.
     */
    private static X509TrustManager findX509TrustManager(TrustManagerFactory tmf) {
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    /**
     * Returns true when ca's signature verifies against cert's public key. Any exception is
     * printed and gives false.
     */
    private static boolean verifiyCertificate(Certificate ca, Certificate cert) {
        try {
            ca.verify(cert.getPublicKey());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads R.raw.cert as one X.509 certificate. Any failure, including a parse error or a null
     * context, is printed and null is returned.
     */
    private static Certificate getCert() {
        Certificate ret = null;
        try {
            CertificateFactory cf;
            cf = CertificateFactory.getInstance("X.509");
            mContext.getApplicationContext().getAssets();
            InputStream caInput = mContext.getResources().openRawResource(R.raw.cert);
            try {
                ret = cf.generateCertificate(caInput);
            } catch (CertificateException e) {
                e.printStackTrace();
            } finally {
                caInput.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
