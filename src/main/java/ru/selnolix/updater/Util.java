/*
 * Helpers for the updater: they locate and create its folder under the user's home, hash a file in
 * that folder, fetch a URL's body as text, and find and preload the jar the program runs from.
 * getMd5 resolves its path against getWorkingDirectory of UpdaterConfig.launcherFolder and hashes
 * through MD5, so its result is lowercase hex that can be compared with listed hashes.
 * loadAllClassesFromJar opens the jar that getSelf finds.
 */
package ru.selnolix.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import ru.selnolix.updater.util.MD5;

public class Util {

	/**
	 * Reads user.home on each call, so a changed property takes effect at once. The result of
	 * mkdirs is ignored, so an existing folder is simply returned.
	 */
	public static File getWorkingDirectory(String folder) {
		File dir = new File(System.getProperty("user.home"), folder);
		dir.mkdirs();
		return dir;
	}

	// Empty when the file is not there, so that it differs from any listed hash
	public static String getMd5(String path) {
		// Any exception also gives the empty string, not only a missing file: for example, an
		// unreadable file or a path naming a folder.
		try {
			return MD5.asHex(MD5.getHash(new File(getWorkingDirectory(UpdaterConfig.launcherFolder), path)));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getHttpContent(String url, boolean trustAll) throws IOException, GeneralSecurityException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

		if (trustAll && (connection instanceof HttpsURLConnection)) {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] {new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				@Override
				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}
			}}, new SecureRandom());
			((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}
		// The connect timeout is in milliseconds, so this is 48 seconds.
		connection.setConnectTimeout(48 * 1000);
		connection.setRequestProperty("User-Agent", "SelnoLix Updater");

		// An HTTP error status makes this throw, for example FileNotFoundException for 404. The
		// try below is therefore entered only with a readable body.
		InputStream is = connection.getInputStream();
		try {
			// The whole body is buffered and decoded as UTF-8, whatever charset the server
			// declares. The stream and connection are released in finally even when reading fails.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int length;
			while ((length = is.read(buffer)) != -1) {
				body.write(buffer, 0, length);
			}
			return body.toString("UTF-8");
		} finally {
			is.close();
			connection.disconnect();
		}
	}

	// The jar (or exe) this program runs from
	public static File getSelf() throws URISyntaxException {
		// Converting the code-source URL through a URI decodes escapes such as %20 in the path.
		return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	// Loads every class of the running jar, so that the program goes on once the jar is overwritten
	public static void loadAllClassesFromJar() throws IOException, URISyntaxException, ClassNotFoundException {
		JarFile jar = new JarFile(getSelf());
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				// META-INF entries are skipped. A name such as ru/selnolix/updater/Util.class
				// loses its six-character .class suffix and becomes ru.selnolix.updater.Util.
				if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
					// Passing false loads each class without running its static initializers. A
					// class that cannot be found throws ClassNotFoundException out of the method
					// after the jar is closed.
					Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Main.class.getClassLoader());
				}
			}
		} finally {
			jar.close();
		}
	}
}
