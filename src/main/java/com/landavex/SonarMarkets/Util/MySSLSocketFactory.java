/*
 * Supplies TLS sockets for the Apache HTTP client and routes server checks through a custom trust
 * manager. The constructor finds the platform's default X509 trust manager. It wraps that manager
 * in one that logs each certificate's issuer and dates, calls checkValidity, and then hands the
 * chain to the default manager. The constructor then initialises a TLS context with the wrapper.
 * Both createSocket overrides take their sockets from that context, and the layered one also runs
 * the hostname verifier before returning.
 */
package com.landavex.SonarMarkets.Util;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * Built once in the constructor; every socket comes from its factory rather than from the
     * superclass's context.
     */
    SSLContext sslContext;

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        sslContext = SSLContext.getInstance("TLS");

        // The platform's default trust manager performs the actual chain verification.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the system's installed certificates.
        tmf.init((KeyStore) null);
        X509TrustManager systemTrustManager = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                systemTrustManager = (X509TrustManager) tm;
                break;
            }
        }
        final X509TrustManager defaultTrustManager = systemTrustManager;

        // Create a custom trust manager.
        X509TrustManager xtm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {

            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                
                String logTag = ".";
                
                Log.i(logTag," - check server trusted - "+authType+" - "+chain.length);

                if (chain.length <= 0) {
                    throw new CertificateException();
                }

                // Each certificate is checked on its own. The issuer test and the date comparison
                // only log, while checkValidity throws on an expired or not-yet-valid certificate
                // and so rejects the chain.
                for (int i = 0; i < chain.length; i++) {
                    
                    String issuerDN = chain[i].getIssuerDN().getName();
                    // Splits the issuer name on commas and each part on '='. For example, "CN=Foo
                    // CA, O=Foo" gives the values "Foo CA" and "Foo". A value containing either
                    // fixed name marks the issuer as matched, and a part with a second '=' is
                    // ignored.
                    String[] issuerDNParts = issuerDN.split(",");
                    boolean issuerDNValid = false;
                    
                    for (int cnp = 0; cnp < issuerDNParts.length; cnp++) {
                        String issuerTagVal[] = issuerDNParts[cnp].split("=");
                        if (issuerTagVal.length == 2) {
                            String tag = issuerTagVal[0];
                            String val = issuerTagVal[1];
                            if (val.contains("COMODO")) {
                                issuerDNValid = true;
                            }
                            else if (val.contains("AddTrust")) {
                                issuerDNValid = true;
                            }
                        }
                    }
                    
                    if (!issuerDNValid) {
                        Log.e(logTag," - certficate name is invalid");
                    }
                    
                    Date nafter = chain[i].getNotAfter();
                    Date nbefore = chain[i].getNotBefore();
                    
                    Date currentDate = new Date();
                    
                    String sigAlgName = chain[i].getSigAlgName();
                    if (currentDate.after(nafter)||currentDate.before(nbefore)) {
                        Log.e(logTag," - certficate date is invalid");
                    }
                    
                    chain[i].checkValidity(new java.util.Date());
                }

                // Without a default X509 manager no chain passes. Otherwise the platform check
                // decides, throwing on a chain it does not trust.
                if (defaultTrustManager == null) {
                    throw new CertificateException();
                }
                defaultTrustManager.checkServerTrusted(chain, authType);
            }
            public X509Certificate[] getAcceptedIssuers() {

                return null;
            }
        };
        
        // Installs only the wrapping manager, with no client key managers and the default random
        // source.
        sslContext.init(null, new TrustManager[] { xtm }, null);
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException, UnknownHostException {
      // Layers TLS over the already-connected socket s. autoClose decides whether closing the TLS
      // socket also closes s.
      SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(s,host,port, autoClose);
      // As the superclass does: the certificate must name the host asked for.
      getHostnameVerifier().verify(host, sslSocket);
      return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
      // Returns an unconnected socket from the same context, which the caller then connects.
      return sslContext.getSocketFactory().createSocket();
    }
}
