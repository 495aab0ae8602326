/*
 * Builds an in-memory KeyStore holding each issuer accepted by the platform's default X509 trust
 * managers, plus each certificate parsed from the files under assets/certs. It then wraps that
 * store in an Apache HttpClient SSLSocketFactory.
 */
package to.typing;

import android.content.Context;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL for the app's HTTPS clients: the platform's trusted CAs plus the certificates the app ships
 * under assets/certs.
 */
public class C9ImKeystore {
	private static final String TAG = "C9ImKeystore";
	private static final String CERTS_DIR = "certs";

	/**
	 * Falls back to the platform's default factory when the trust store cannot be built.
	 */
	public static SSLSocketFactory createAdditionalCertsSSLSocketFactory(Context context) {
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with nulls sets up an empty store, which must be done before entries can be
			// added.
			trusted.load(null, null);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			int n = 0;
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
						trusted.setCertificateEntry("ca" + (n++), ca);
					}
				}
			}

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			String[] names = context.getAssets().list(CERTS_DIR);
			for (String name : names == null ? new String[0] : names) {
				InputStream in = context.getAssets().open(CERTS_DIR + "/" + name);
				try {
					// generateCertificates reads every certificate in the stream, so one asset
					// file may hold a whole bundle.
					for (Certificate cert : cf.generateCertificates(in)) {
						// n carries on from the CA loop, which keeps aliases unique. Example:
						// after 150 CAs, the two certificates in a.pem get aliases a.pem150 and
						// a.pem151.
						trusted.setCertificateEntry(name + (n++), cert);
					}
				} finally {
					in.close();
				}
			}
			return new SSLSocketFactory(trusted);
		} catch (Exception e) {
			Log.e(TAG, "Could not build the trust store", e);
			return SSLSocketFactory.getSocketFactory();
		}
	}
}
