/*
 * Builds TLS socket factories that decide server trust from certificates supplied by the caller,
 * not from a default trust store. createSingleCertFactory or createMultiCertFactory must run
 * before any createSocket overload, because every overload reads the sslContext field those
 * methods set; calling createSocket first throws NullPointerException. The expected certificates
 * live in static fields, so all instances share them, and the latest create call decides what
 * every trust manager compares against at handshake time. Each created socket then goes through
 * enableSecureProtocols, which appends preset protocols and cipher suites to those already
 * enabled.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.log.AppLog;

public class PinnedSSLSocketFactory extends SocketFactory {

	/**
	 * Static and shared by all instances; the multi-cert trust manager reads these four fields
	 * during each handshake rather than capturing them when it is created.
	 */
	static Certificate rootCert  = null;
	static Certificate intermediateCert  = null;
	static Certificate signingCert  = null;
	static Certificate deviceCert = null;
	/**
	 * Read by the single-cert trust manager at handshake time, so a later createSingleCertFactory
	 * call changes what earlier factories expect.
	 */
	static Certificate expectedCert = null;

	/**
	 * Stays null until one of the create methods runs; getSslContext returns it as is.
	 */
	SSLContext sslContext = null;
	String logTag = "MySSLSocketFactory";
	
	private SSLSocket enableSecureProtocols(SSLSocket sslSocket){
		if( sslSocket != null ) {
			String[] presetProtocols = { "TLSv1.1", "TLSv1.2" };
			String[] presetCipher = { "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_MD5" };

			List<String> supportedProtocols = new ArrayList<String>(Arrays.asList(sslSocket.getSupportedProtocols()));
			List<String> supportedCipher = new ArrayList<String>(Arrays.asList(sslSocket.getSupportedCipherSuites()));
			List<String> enabledProtocols = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
			List<String> enabledCipher = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledCipherSuites()));

			ArrayList<String> allowProtocols = new ArrayList<String>();
			ArrayList<String> allowCipher = new ArrayList<String>();
			
			int i = 0, nyy = 0;
			for( String s : presetProtocols) {
				nyy++;
				if (supportedProtocols.contains(s) == false) { 
					// nyy reaches 2 only on the second pass, so the early return fires only when
					// "TLSv1.2" is unsupported. For example, with supported {TLSv1, TLSv1.1} the
					// socket comes back unchanged, while a missing "TLSv1.1" alone does not stop
					// the method.
					if( nyy == 2 )return sslSocket;
				} //unsupported protocol
			}
			int nzz = 0;
			for( String s : presetCipher) {
				nzz++;
				if (supportedCipher.contains(s) == false) { 
					// Same rule for ciphers: only an unsupported second preset suite returns
					// early.
					if( nzz == 2 )return sslSocket;
				} //unsupported cipher
			}

			//allow protocol
			for(i=0; i<presetProtocols.length; i++) {
				// A preset is added only if the socket supports it and it is not already enabled,
				// so the merged list holds no duplicates.
				if(supportedProtocols.contains(presetProtocols[i])) {
					if(enabledProtocols.contains(presetProtocols[i])==false) {
						allowProtocols.add(presetProtocols[i]);
					}
				}
			}
			for(i=0; i<presetCipher.length; i++) {
				if(supportedCipher.contains(presetCipher[i])) {
					if(enabledCipher.contains(presetCipher[i])==false) 
						allowCipher.add(presetCipher[i]);
				}
			}
			// The additions go after the existing entries, so the socket's original preference
			// order is kept.
			for( String s : allowProtocols ) {
				enabledProtocols.add(s);
			}
			for( String s : allowCipher ) {
				enabledCipher.add(s);
			}
			
			// setEnabledProtocols replaces the whole list, so the merged list is passed in to keep
			// everything that was enabled before.
			sslSocket.setEnabledProtocols((String[]) enabledProtocols.toArray(new String[enabledProtocols.size()]));
			sslSocket.setEnabledCipherSuites((String[]) enabledCipher.toArray(new String[enabledCipher.size()]));
		}
		return  sslSocket;
	}
	
	public SSLSocketFactory createSingleCertFactory(final Certificate mCertDev, final boolean doVerify){
		
  		// Stored in the static field, not in the anonymous trust manager, so it is shared as
  		// described above.
  		expectedCert = mCertDev;

  		//init checker
  		X509TrustManager tmX509 = new X509TrustManager() {
          @Override
          public void checkClientTrusted(X509Certificate[] chain, String s){}

          @Override
          public void checkServerTrusted(X509Certificate[] chain, String s)throws CertificateException {
        	  final String logTagSec = "tagsec";
        	  // When doVerify is false, the method returns without throwing and any chain is
        	  // accepted.
        	  if(doVerify==true ) {
        		  if(expectedCert != null) {
	                  for(X509Certificate cert : chain ){
	                	  try{
	                		  // A match is decided by public key only. The first chain certificate
	                		  // with that key must then verify against it and be within its
	                		  // validity dates. An exception from either check is printed and the
	                		  // loop moves on; if no certificate passes, the exception below is
	                		  // thrown.
	                		  if(expectedCert.getPublicKey().equals(cert.getPublicKey()) == true){
	                			  cert.verify(expectedCert.getPublicKey()); // 1.check signature
	                			  cert.checkValidity(); 					 // 2.check validity
	                			  AppLog.logStageA(logTag, logTagSec, "mCertDev checkd");
	                			  return;
	                		  }
	                	  }catch(Exception e){
	                		  e.printStackTrace();
	                	  }
	                  }
          		  }
	  			  AppLog.logStageB(logTag, logTagSec, "Certificate of server was different than expected signing certificate");
	              throw new CertificateException("Certificate of device was different than expected signing certificate");
              }
          }
  		
          @Override
          public X509Certificate[] getAcceptedIssuers() {
              // Returns null rather than an empty array.
              return null;
          }
        };
      
      //get ssl context
      try {
			// Any exception here is only printed, and the return statement then runs on whatever
			// sslContext holds at that point.
			sslContext = SSLContext.getInstance("TLS");
			TrustManager[] trustManagers = new TrustManager[] {tmX509} ;
			sslContext.init(null, trustManagers, null);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
      
      return sslContext.getSocketFactory(); 
	}
	
	public SSLSocketFactory createMultiCertFactory(final Certificate root, 
			final Certificate intermediate, final Certificate signing, final Certificate device, final boolean doVerify){
		
		rootCert = root;
		intermediateCert = intermediate;
		signingCert = signing;
		deviceCert = device;

		//init checker
		X509TrustManager tmX509 = new X509TrustManager() {
			// Arrays.equals compares element by element with equals, so a chain with the same
			// certificates in the same order is stored only once.
			private boolean containsChain(ArrayList<X509Certificate[]> chains, X509Certificate[] candidate) {
				for (X509Certificate[] ch : chains) if (Arrays.equals(ch, candidate)) return true;
				return false;
			}
			// Depth-first walk from current up through the pool. The path is recorded when the
			// issuer DN contains "ROOT" in any case, and the walk still continues past that point.
			// The path is also recorded when no parent exists.
			private void buildChains(X509Certificate current, X509Certificate[] pool, ArrayList<X509Certificate> path, ArrayList<X509Certificate[]> out) {
				// record the path if current looks like a root (issuer contains "ROOT")
				String issuer = current.getIssuerX500Principal().getName();
				if (issuer.toUpperCase().contains("ROOT")) {
					X509Certificate[] chain = path.toArray(new X509Certificate[0]);
					if (!containsChain(out, chain)) out.add(chain);
				}

				ArrayList<X509Certificate> parents = new ArrayList<>();
				for (X509Certificate parent : pool) {
					// The identity check keeps a self-signed certificate from being its own
					// parent, which would otherwise pass isIssuedBy.
					if (parent != current && isIssuedBy(current, parent)) {
						parents.add(parent);
					}
				}

				// no further extension possible, treat as dead end (terminal chain)
				if (parents.isEmpty()) {
					X509Certificate[] chain = path.toArray(new X509Certificate[0]);
					if (!containsChain(out, chain)) out.add(chain);
				} else {
					for (X509Certificate parent : parents) {
						// Skipping parents already on the path stops cycles between certificates
						// that sign each other.
						if (path.contains(parent)) continue;
						ArrayList<X509Certificate> newPath = new ArrayList<>(path);
						newPath.add(parent);
						buildChains(parent, pool, newPath, out);
					}
				}
			}

			// Returns the text after the first "=" in the first comma-separated part that contains
			// key. For example, "CN=a.b.com,O=X" with "CN" gives "a.b.com", and "" is returned
			// when no part matches.
			private String getDnAttribute(String dn, String key){
				for (String v : dn.split(",")) {
					if (v.contains(key)) {
						String tempVal = v.trim().split("=")[1];
						if(tempVal != null){
							return tempVal.trim();
						}
					}
				}
				return "";
			}
			// The issuer name must equal the candidate's subject, and the signature must verify
			// with the candidate's key; any exception from verify counts as not issued.
			private boolean isIssuedBy(X509Certificate cert, X509Certificate issuer) {
				if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) return false;

				try {
					cert.verify(issuer.getPublicKey());
				} catch (Exception e) {
					return false;
				}
				return true;
			}

			// Runs PKIX validation with expected as the only trust anchor. Any failure, including
			// a non-X.509 certificate failing the cast, gives false instead of an exception.
			private boolean isChainTrustedBy(X509Certificate[] chain, Certificate expected) {
				if (chain == null || chain.length == 0) return false;
				if (expected == null){
					return false;
				}

				try {
					X509Certificate trustedRoot = (X509Certificate) expected;
					Set<X509Certificate> trustedSet = new HashSet<>();
					trustedSet.add(trustedRoot);

					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					CertPath certPath = certFactory.generateCertPath(Arrays.asList(chain));

					Set<TrustAnchor> trustAnchors = new HashSet<>();
					for (X509Certificate trustedCert : trustedSet) {
						trustAnchors.add(new TrustAnchor(trustedCert, null));
					}

					PKIXParameters params = new PKIXParameters(trustAnchors);
					// Revocation is off, so no CRL or OCSP lookup takes place during validation.
					params.setRevocationEnabled(false);
					CertPathValidator validator = CertPathValidator.getInstance("PKIX");
					validator.validate(certPath, params);
					// Valid if we reached here without exception
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			// Rebuilds the candidate chains from the presented certificates on each call and stops
			// at the first one that validates.
			private boolean anyChainTrusted(X509Certificate[] chain, Certificate candidate){
				ArrayList<X509Certificate[]>builtChains = buildCertChains(chain);
				for (X509Certificate[] partialChain : builtChains) {
					if (isChainTrustedBy(partialChain, candidate)) {
						return true;
					}
				}

				return false;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String s){}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String s)throws CertificateException {
				if(doVerify==true ) {
					boolean allowConnection = false;

					// The four stored certificates are tried in this order until one anchors a
					// built chain; a null certificate always fails in isChainTrustedBy and so adds
					// nothing.
					allowConnection = anyChainTrusted(chain, rootCert);
					if (allowConnection == false) {
						allowConnection = anyChainTrusted(chain, intermediateCert);
					}
					if (allowConnection == false) {
						allowConnection = anyChainTrusted(chain, signingCert);
					}
					if (allowConnection == false) {
						allowConnection = anyChainTrusted(chain, deviceCert);
					}
					if( allowConnection == false){
						AppLog.logStageB(logTag, "TrustManager", "Certificate of server was different than expected signing certificate");
						throw new CertificateException("Certificate of server was different than expected signing certificate");
					}else {

						boolean matchDND = false;
						// Validity is checked for each certificate up to and including the first
						// whose CN matches. For example, in [leaf, intermediate] where the leaf
						// matches, the loop breaks before the intermediate is checked.
						for(int i = 0; i < chain.length; i++){
							try{
								chain[i].checkValidity();
							} catch (CertificateExpiredException e) {
								AppLog.logStageB("MySSLSocketFactory", "checkServerTrusted",  e.getMessage());
								// A new exception with the same message is thrown, so the original
								// stack trace is not carried along.
								throw new CertificateExpiredException(e.getMessage());
							} catch (CertificateNotYetValidException e) {
								AppLog.logStageB("MySSLSocketFactory", "checkServerTrusted",  e.getMessage());
								throw new CertificateNotYetValidException(e.getMessage());
							}

							chain[i].getExtendedKeyUsage();
							chain[i].getSubjectDN();
							String commName = getDnAttribute(chain[i].getSubjectX500Principal().getName(), "CN");
							String [] cutName = commName.split("\\.");
							// More than two labels guarantees index length-3 exists. For example,
							// "api.X.com" splits into ["api","X","com"], and X is compared with
							// the fixed label; for "a.X.net.cn", the label third from the end is
							// compared instead.
							if( cutName.length > 2){
								if( cutName[cutName.length-1].equals("com") == true ){
									if( cutName[cutName.length-2].equals("examplecloud") == true ){
										matchDND = true;
										break;
									}
								}else if( cutName[cutName.length-1].equals("cn") == true &&
										cutName[cutName.length-2].equals("net") == true ){
									// host names ending in .net.cn
									if( cutName[cutName.length-3].equals("examplecloud") == true ){
										matchDND = true;
										break;
									}

								}
							}
						}

						if( matchDND == false ){
							String msg = "Certificate does not match.";
							// A name mismatch is reported as CertificateExpiredException, so
							// callers catching that type see both expiry and mismatch.
							throw new CertificateExpiredException(msg);
						}
					}
				}
			}

			// Chains start from certificates that issued no other certificate in the array. A
			// self-signed certificate passes isIssuedBy against itself, so it never counts as a
			// leaf.
			public ArrayList<X509Certificate[]>buildCertChains(X509Certificate[] certs){
				ArrayList<X509Certificate[]> chains = new ArrayList<>();
				if (certs == null || certs.length == 0) return chains;
				// start chains from certificates that issued no other certificate in the pool
				ArrayList<X509Certificate>leaves = new ArrayList<X509Certificate>();
				for (X509Certificate c : certs) {
					boolean issuesAnother = false;
					for (X509Certificate cand : certs) {
						if( isIssuedBy(cand, c) ) {
							issuesAnother = true;
							break;
						}
					}
					if (!issuesAnother) leaves.add(c);
				}
				// For example, an array holding only a self-signed root has no leaves, so every
				// certificate becomes a starting point.
				if (leaves.isEmpty()) leaves.addAll(Arrays.asList(certs)); // fallback
				for (X509Certificate leaf : leaves) {
					ArrayList<X509Certificate> current = new ArrayList<>();
					current.add(leaf);
					buildChains(leaf, certs, current, chains);
				}
				return chains;
			}
      
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
        };
      
		//get ssl context
		try {
			sslContext = SSLContext.getInstance("TLS");
		TrustManager[] trustManagers = new TrustManager[] {tmX509} ;
		sslContext.init(null, trustManagers, null);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		// Same as the single-cert factory: exceptions above are printed only before this return
		// runs.
		return sslContext.getSocketFactory();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// An IOException from creating the socket propagates. A runtime exception from
		// enableSecureProtocols is printed, and the unmodified socket is returned.
		SSLSocket mySSLSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
		try {
			return enableSecureProtocols(mySSLSocket);
		} catch(Exception e){ 
			e.printStackTrace();
		}
		return mySSLSocket;
	}
	public SSLContext getSslContext(){
		return sslContext;
	}
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		// Same flow as the host and port overload, with a local bind address and port.
		SSLSocket mySSLSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
		try{ 
			return enableSecureProtocols(mySSLSocket);
		} catch(Exception e){
			e.printStackTrace();
		}
		return mySSLSocket;
	}
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		// Same flow, with the host given as an address.
		SSLSocket mySSLSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
		try{ 
			return enableSecureProtocols(mySSLSocket);
		} catch(Exception e){ 
			e.printStackTrace();
		}
		return mySSLSocket;
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		// Same flow, with remote and local addresses.
		SSLSocket mySSLSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
		try{ 
			return enableSecureProtocols(mySSLSocket);
		} catch(Exception e){ 
			e.printStackTrace();
		}
		return mySSLSocket;
	}

}
