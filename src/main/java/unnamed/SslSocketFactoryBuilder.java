/*
 * Builds an SSLSocketFactory for a TLS context whose trust decision depends on the two constructor
 * inputs. With trustAllCerts set, TrustAllManager accepts every server chain and the certificate
 * list is ignored. Otherwise, non-null certificate streams are loaded into an in-memory key store
 * that becomes the only trust source. With no certificates, or if loading fails, null trust
 * managers leave the platform defaults in place.
 */
package unnamed;

import android.annotation.SuppressLint;

import com.milatro.network.tcpclient.MilatroCertificate;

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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslSocketFactoryBuilder {

    public final List<MilatroCertificate> certificates;
    public final boolean trustAllCerts;

    public SslSocketFactoryBuilder(List<MilatroCertificate> certificates, boolean trustAllCerts) {
        this.certificates = certificates;
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * Both check methods return without throwing, which is how a chain is accepted, so every
     * client and server chain passes; no issuers are advertised.
     */
    public static final class TrustAllManager implements X509TrustManager {

        @Override
        public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public final void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    @SuppressLint({"CustomX509TrustManager", "TrustAllX509TrustManager"})
    public final SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Without an explicit trust-all request the platform's default trust managers are used (null)
        TrustManager[] trustManagers = this.trustAllCerts ? new TrustManager[] { new TrustAllManager() } : null;
        if (!this.trustAllCerts && !MediaUtils.isEmpty(this.certificates)) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream and password creates an empty key store, so only the
                // supplied certificates end up trusted.
                keyStore.load(null, null);
                for (int index = 0; index < this.certificates.size(); index++) {
                    InputStream certificateStream = this.certificates.get(index).resourceStream;
                    // Entries with a null stream are skipped, and aliases use the list index, so
                    // skipping the second of three certificates gives certificate_0 and
                    // certificate_2.
                    if (certificateStream != null) {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        Certificate certificate;
                        try {
                            certificate = certificateFactory.generateCertificate(certificateStream);
                        } catch (Throwable e) {
                            // The stream is closed on both the failure and the success path, so
                            // each certificate stream is used up by this call.
                            certificateStream.close();
                            throw e;
                        }
                        certificateStream.close();
                        keyStore.setCertificateEntry("certificate_" + index, certificate);
                    }
                }
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException ex) {
                Logger.getLogger(SslSocketFactoryBuilder.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers leave key selection to the provider default; the trust managers chosen
        // above and a fresh SecureRandom complete the context.
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }

}
