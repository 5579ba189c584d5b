/*
 * Builds the OkHttp client behind a Retrofit OkClient that the app shares. Timeouts and redirect
 * handling are set first. A keystore is then read from a raw resource and used both for the trust
 * managers and for the key managers of a TLS SSLContext, and the client uses that context's socket
 * factory. The same password opens the keystore and unlocks its keys. When getSSLContext returns
 * null, build logs nothing further and sets no socket factory.
 */
package com.ralvalor.uniteauth.net;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.ralvalor.uniteauth.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import retrofit.client.OkClient;

public class UacOkHttpsClient extends OkHttpClient {

    private static final String TAG = "uac_okhttps";

    /**
     * Derived once at class load by getDefaultBksPsw; the one-argument constructor passes it on.
     */
    private static final String DEFAULT_PASSWORD = getDefaultBksPsw();

    /**
     * Applied alike to connect, read and write: 30000 ms, or 30 s each.
     */
    private static final int TIME_OUT_MILLIS = 30000;

    /**
     * Opens the keystore in readKeyStore and unlocks its private keys in getSSLContext, so both
     * need the same value.
     */
    private String password;

    private static OkClient okClient;

    private boolean isVerifyHostName = true;

    /**
     * Lazily creates the shared OkClient on the first call and returns the cached one afterwards.
     * Only the first call's context is used to read the keystore; contexts passed later are
     * ignored.
     */
    public static OkClient getOkClient(Context context) {
        if (okClient == null) {
            okClient = new OkClient(new UacOkHttpsClient(context));
        }
        return okClient;
    }

    private UacOkHttpsClient(Context context) {
        this(DEFAULT_PASSWORD, context);
    }

    private UacOkHttpsClient(String password, Context context) {
        this.password = password;
        setConnectTimeout(TIME_OUT_MILLIS, TimeUnit.MILLISECONDS);
        setReadTimeout(TIME_OUT_MILLIS, TimeUnit.MILLISECONDS);
        setWriteTimeout(TIME_OUT_MILLIS, TimeUnit.MILLISECONDS);
        // Neither plain nor HTTP/HTTPS-crossing redirects are followed, so a 3xx reply reaches the
        // caller as it is.
        setFollowRedirects(false);
        setFollowSslRedirects(false);
        // build needs the password, which is assigned above.
        build(context);
    }

    private void build(Context context) {
        // The same keystore serves as the trust store and as the key store below.
        KeyStore keyStore = readKeyStore(R.raw.iam_truststore, context);
        SSLContext sslContext = getSSLContext(keyStore);
        if (sslContext == null) {
            return;
        }
        setSslSocketFactory(sslContext.getSocketFactory());
        if (!isVerifyHostName) {
            setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
    }

    /**
     * Loads a keystore of the platform default type from the raw resource, using the password.
     * Failures are logged and swallowed. The result is null only if KeyStore.getInstance fails;
     * otherwise the keystore object is returned even if load threw.
     */
    private KeyStore readKeyStore(int res, Context context) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream inputStream = context.getResources().openRawResource(res);
            keyStore.load(inputStream, password.toCharArray());
            inputStream.close();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException kse) {
            Log.d(TAG, kse.getMessage());
        }
        return keyStore;
    }

    /**
     * A null keystore yields null at once. Otherwise trust managers come from the keystore's
     * certificates and key managers from its private keys. Both are fed into a TLS context along
     * with a fresh SecureRandom. Exceptions are logged rather than thrown.
     */
    private SSLContext getSSLContext(KeyStore keyStore) {
        if (keyStore == null) {
            return null;
        }
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
            kmf.init(keyStore, password.toCharArray());
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException
                | KeyManagementException ne) {
            Log.d(TAG, ne.getMessage());
        }
        return sslContext;
    }

    /**
     * Builds the string by appending the digits 1 to 4, in that order, to a fixed prefix.
     */
    private static String getDefaultBksPsw() {
        StringBuilder result = new StringBuilder();
        result.append("KEYSTORE_PASSWORD_PLACEHOLDER");
        for (int i = 1; i <= 4; i++) {
            result.append(i);
        }
        return result.toString();
    }

}
