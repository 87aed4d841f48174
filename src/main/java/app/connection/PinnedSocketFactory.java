/*
 * Builds TLS sockets whose server check pins up to two certificates and then requires a subject CN
 * under a fixed domain pattern. createPinnedFactory must run first: it stores the certificates in
 * static fields, builds an SSLContext around a custom X509TrustManager and keeps it in sslContext.
 * Every createSocket overload opens its socket through that context and passes it to
 * enableRequiredProtocols, which appends extra protocols and cipher suites. Because the pins are
 * static, each createPinnedFactory call changes them for trust managers built earlier too.
 */
package app.connection;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class PinnedSocketFactory extends SocketFactory {
    /**
     * Null until createPinnedFactory runs, so calling a createSocket overload before then throws
     * NullPointerException.
     */
    SSLContext sslContext = null;
    /**
     * Static and read by the trust manager at handshake time rather than captured, so the latest
     * createPinnedFactory call decides the pins for every instance.
     */
    static Certificate primaryCertificate;
    static Certificate backupCertificate;
    String logTag = "MySSLSocketFactory";

    /**
     * Returns the same socket, possibly with more protocols and ciphers enabled. Null comes back
     * unchanged.
     */
    private SSLSocket enableRequiredProtocols(SSLSocket sslSocket) {
        if (sslSocket == null)
            return sslSocket;
        String[] desiredProtocols = new String[]{"TLSv1.1", "TLSv1.2"};
        String[] desiredCiphers = new String[]{"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_MD5"};

        // Wrapped in ArrayList because Arrays.asList lists are fixed-size and the enabled lists
        // are appended to below.
        List<String> supportedProtocols = new ArrayList<>(Arrays.asList(sslSocket.getSupportedProtocols()));
        List<String> supportedCiphers = new ArrayList<>(Arrays.asList(sslSocket.getSupportedCipherSuites()));
        List<String> enabledProtocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
        List<String> enabledCiphers = new ArrayList<>(Arrays.asList(sslSocket.getEnabledCipherSuites()));
        ArrayList<String> needProtocols = new ArrayList<>();
        ArrayList<String> needCiphers = new ArrayList<>();
        int protocolCount = 0;

        // Returns early only when the last entry, TLSv1.2, is unsupported, because the count
        // equals the array length only on the final pass. An unsupported TLSv1.1 alone does not
        // stop the method. The cipher loop below follows the same rule.
        for (String s : desiredProtocols) {
            protocolCount++;
            if (!supportedProtocols.contains(s) && protocolCount == desiredProtocols.length) {
                return sslSocket;
            }
        }

        int cipherCount = 0;
        for (String s : desiredCiphers) {
            cipherCount++;
            if (!supportedCiphers.contains(s) && cipherCount == desiredCiphers.length) {
                return sslSocket;
            }
        }

        // Keeps only entries the socket supports but has not yet enabled. For example, if TLSv1
        // through TLSv1.2 are supported and only TLSv1 is enabled, needProtocols becomes [TLSv1.1,
        // TLSv1.2].
        for (int i = 0; i < desiredProtocols.length; i++) {
            if (supportedProtocols.contains(desiredProtocols[i])) {
                if (!enabledProtocols.contains(desiredProtocols[i])) {
                    needProtocols.add(desiredProtocols[i]);
                }
            }
        }

        for (int i = 0; i < desiredCiphers.length; i++) {
            if (supportedCiphers.contains(desiredCiphers[i])) {
                if (!enabledCiphers.contains(desiredCiphers[i])) {
                    needCiphers.add(desiredCiphers[i]);
                }
            }
        }

        // Appends after the socket's existing entries and keeps their order, so the example yields
        // [TLSv1, TLSv1.1, TLSv1.2].
        for (String protocol : needProtocols) {
            enabledProtocols.add(protocol);
        }
        for (String cipher : needCiphers) {
            enabledCiphers.add(cipher);
        }

        sslSocket.setEnabledProtocols(enabledProtocols.toArray(new String[enabledProtocols.size()]));
        sslSocket.setEnabledCipherSuites(enabledCiphers.toArray(new String[enabledCiphers.size()]));

        return sslSocket;
    }

    /**
     * Sets the static pins, builds a TLS SSLContext whose sole trust manager is the one below,
     * stores it in sslContext and returns that context's socket factory.
     */
    public SSLSocketFactory createPinnedFactory(final Certificate certificate1, final Certificate certificate2, final boolean isEnablePinning) {
        primaryCertificate = certificate1;
        backupCertificate = certificate2;

        TrustManager[] trustManagerArray = new X509TrustManager[1];
        trustManagerArray[0] = new X509TrustManager() {
            // Splits the DN on commas and takes the first component that contains attribute
            // anywhere in its text. It returns the trimmed piece after that component's first '=',
            // or an empty string when no component matches. For example, CN=cam.host.com,O=Org
            // with CN gives cam.host.com.
            private String findDnAttribute(String DN, String attribute) {
                String[] DNComponent = DN.split(",");
                for (String s : DNComponent) {
                    if (s.contains(attribute)) {
                        String[] jsd = s.trim().split("=");
                        if (jsd != null) {
                            return jsd[1].trim();
                        }
                    }
                }
                return "";
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // With pinning off, the method returns without any check, so no chain is rejected
                // here.
                if (isEnablePinning) {
                    boolean primaryMatched = false;
                    boolean backupMatched = false;

                    if (primaryCertificate != null) {
                        // Looks for a chain certificate whose public key equals the primary pin's,
                        // then verifies its signature with that key and checks its dates. Any
                        // failure is printed and the search moves on to the next certificate. The
                        // first full success ends the search.
                        for (X509Certificate cert : chain) {
                            try {
                                if (primaryCertificate.getPublicKey().equals(cert.getPublicKey())) {
                                    cert.verify(primaryCertificate.getPublicKey());
                                    cert.checkValidity();
                                    primaryMatched = true;
                                    Log.d(logTag, "c1 checkd");
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                primaryMatched = false;
                            }

                        }
                    }

                    // The backup pin is tried by the same steps, and only when the primary did not
                    // match.
                    if (!primaryMatched && backupCertificate != null) {
                        for (X509Certificate cert : chain) {
                            try {
                                if (backupCertificate.getPublicKey().equals(cert.getPublicKey())) {
                                    cert.verify(backupCertificate.getPublicKey());
                                    cert.checkValidity();
                                    backupMatched = true;
                                    Log.d(logTag, "c2 checkd");
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                backupMatched = false;
                            }
                        }
                    }

                    // Rejects the chain when neither pin matched, which includes the case where
                    // both pins are null.
                    if (primaryMatched != true && backupMatched != true) {
                        Log.e(logTag, "Certificate of server was different than expected signing certificate");
                        throw new CertificateException("Certificate of server was different than expected signing certificate");
                    }

                    /**
                     *
                     *  Check the certificates once again...
                     */
                    boolean isCheck = false;
                    // Checks dates in chain order and stops at the first certificate whose CN fits
                    // the domain pattern, so later certificates are not date-checked here. Expiry
                    // and not-yet-valid errors are rethrown as new exceptions carrying the same
                    // message.
                    for (int i = 0; i < chain.length; i++) {
                        try {
                            chain[i].checkValidity();
                        } catch (CertificateExpiredException ex) {
                            Log.e(logTag, "CertificateExpiredException");
                            throw new CertificateExpiredException(ex.getMessage());
                        } catch (CertificateNotYetValidException ex2) {
                            Log.e(logTag, "CertificateNotYetValidException");
                            throw new CertificateNotYetValidException(ex2.getMessage());
                        }
                        chain[i].getExtendedKeyUsage();
                        chain[i].getSubjectDN();

                        String dn = chain[i].getSubjectX500Principal().getName();

                        String cn = findDnAttribute(dn, "CN");
                        // Needs more than two dot-separated labels. A name ending in com needs the
                        // expected label just before com. A name ending in cn needs net and then
                        // that label before it. For example, api.<label>.com has three labels and
                        // matches, while <label>.com has two and does not.
                        String[] ru = cn.split("\\.");
                        if (ru.length > 2) {
                            if (ru[ru.length - 1].equals("com")) {
                                if (ru[ru.length - 2].equals("examplecam")) {
                                    isCheck = true;
                                    break;
                                }
                            } else if (ru[ru.length - 1].equals("cn")) {
                                if (ru[ru.length - 2].equals("net")) {
                                    if (ru[ru.length - 3].equals("examplecam")) {
                                        isCheck = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // When no certificate's CN fits the pattern, the chain is rejected as a
                    // CertificateExpiredException, so handlers for that type also see this case.
                    if (!isCheck) {
                        throw new CertificateExpiredException("Certificate does not match.");
                    }
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };

        // A NoSuchAlgorithmException or KeyManagementException is only printed, and sslContext
        // keeps whatever value it already had.
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerArray, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return sslContext.getSocketFactory();
    }

    /**
     * Opens the socket through the pinned context's factory and then widens its protocols and
     * ciphers. Any exception from that step is printed, and the socket is returned as it stands.
     */
    @Override
    public Socket createSocket(String s, int i) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(s, i);
        try {
            sslSocket = enableRequiredProtocols(sslSocket);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslSocket;


    }

    /**
     * Same steps as the host-and-port overload, but also binds the given local address and port.
     */
    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i1) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(s, i, inetAddress, i1);
        try {
            sslSocket = enableRequiredProtocols(sslSocket);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslSocket;

    }

    /**
     * Same steps, connecting to an already resolved address.
     */
    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(inetAddress, i);
        try {
            sslSocket = enableRequiredProtocols(sslSocket);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslSocket;

    }

    /**
     * Same steps, with a resolved target plus a local address and port to bind.
     */
    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1, int i1) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(inetAddress, i, inetAddress1, i1);
        try {
            sslSocket = enableRequiredProtocols(sslSocket);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sslSocket;

    }
}
