/*
 * Each test gets a fresh temporary folder, served by UpdateServer on a free port, holding the
 * built launcher.jar and sub/a.txt. Each test also gets a fresh temporary user.home as the working
 * folder. Tests call Main's steps in order: getConfig fills updaterResponse, checkFiles builds the
 * update list, updateFiles downloads it, and StartLauncher runs the launcher. getConfig and
 * updateFiles report failure as false and keep the cause in Main.lastThrowable.
 */
package ru.selnolix.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eclipsesource.json.Json;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.UpdateServer;

// Fetching the list, downloading and starting the launcher against the stand-in update server, reached as a proxy with UpdaterConfig unchanged
public class NetworkJobsTest {

	private final String home = System.getProperty("user.home");
	private Path served;
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		served = Files.createTempDirectory("served");
		Files.copy(Path.of("target/served/launcher.jar"), served.resolve("launcher.jar"));
		Files.createDirectories(served.resolve("sub"));
		Files.writeString(served.resolve("sub/a.txt"), "served a");
		// Port 0 lets the system pick a free port. Version 7 is what getConfig is checked against,
		// and the launcher is given --user demo.
		server = UpdateServer.start(served, 0, 7, "launcher.jar", "Launcher", "--user", "demo");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Only the host is cleared; without it, the port property has no effect.
		System.clearProperty("http.proxyHost");
		System.setProperty("user.home", home);
	}

	private static File working(String path) {
		return new File(Util.getWorkingDirectory(UpdaterConfig.launcherFolder), path);
	}

	@Test
	public void getConfigReadsTheListOrFailsWithItsCause() {
		assertTrue(Main.getConfig());
		assertEquals(7, Main.updaterResponse.updater.version);
		// Files.walk is sorted, so launcher.jar comes before sub/a.txt and index 1 is the text
		// file. Its size of 8 is the length of "served a".
		CdnFile file = Main.updaterResponse.files.get(1);
		assertEquals("sub/a.txt", file.path);
		assertEquals("ed21f22d41538fe8e668652344b284cb", file.md5);
		assertEquals(8, file.size);
		// The stub builds file URLs from the request's Host header, which through the proxy is the
		// configured host, not 127.0.0.1.
		assertEquals("http://launcher.updates.example/files/sub/a.txt", file.url);
		assertEquals("Launcher", Main.updaterResponse.launcher.mainClass);
		assertEquals(List.of("--user", "demo"), Main.updaterResponse.launcher.args);

		server.stop(0);
		// Cleared first so the check proves that this failed call set it.
		Main.lastThrowable = null;
		assertFalse(Main.getConfig());
		assertNotNull(Main.lastThrowable);
	}

	@Test
	public void updateFilesDownloadsIntoSubfoldersAndFollowsRedirects() throws Exception {
		// A 302 pointing at the real file: b.txt, listed at /moved, only ends up holding "served
		// a" if the redirect is followed.
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/files/sub/a.txt");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		assertTrue(Main.getConfig());
		// An md5 of "0" matches neither a 32-character digest nor the empty hash of a missing
		// file, so checkFiles always lists b.txt.
		Main.updaterResponse.files.add(new CdnFile(Json.parse("{\"path\": \"b.txt\", \"md5\": \"0\", \"size\": 8, \"url\": \"http://launcher.updates.example/moved\"}").asObject()));

		assertTrue(Main.checkFiles());
		assertTrue(Main.updateFiles());

		assertArrayEquals(Files.readAllBytes(served.resolve("launcher.jar")), Files.readAllBytes(working("launcher.jar").toPath()));
		assertEquals("served a", Files.readString(working("sub/a.txt").toPath()));
		assertEquals("served a", Files.readString(working("b.txt").toPath()));
	}

	@Test
	public void updateFilesGivesUpOnAFileTheServerLacks() throws Exception {
		assertTrue(Main.getConfig());
		// Deleted after the list was fetched, so the list still names the file but the stub
		// answers 404. HttpURLConnection raises that as FileNotFoundException.
		Files.delete(served.resolve("sub/a.txt"));

		assertTrue(Main.checkFiles());
		assertFalse(Main.updateFiles());
		assertTrue(Main.lastThrowable instanceof FileNotFoundException);
	}

	@Test
	public void aCertificateThatFailsTheHandshakeStaysUntrustedOnTheNextTries() throws Exception {
		File keys = new File(Files.createTempDirectory("keys").toFile(), "keys.p12");
		// keytool makes a self-signed RSA certificate for CN=localhost in a PKCS12 store. waitFor
		// keeps the next line from reading an unfinished file.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keys.toString(), "-storepass", "changeit").start().waitFor();
		KeyStore store = KeyStore.getInstance(keys, "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/", exchange -> {
			byte[] body = "{\"updater\": {\"jar\": {}, \"exe\": {}}, \"files\": [], \"launcher\": {\"args\": []}}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		https.start();
		String address = "localhost:" + https.getAddress().getPort() + "/";
		String list = UpdaterConfig.downloadList;
		try {
			assertTrue(Main.getConfig());
			// Index 0 is launcher.jar. Its entry is replaced by one fetched over https, which
			// ignores the http proxy settings and goes straight to this server.
			Main.updaterResponse.files.set(0, new CdnFile(Json.parse("{\"path\": \"c.txt\", \"md5\": \"0\", \"url\": \"https://" + address + "\"}").asObject()));
			assertTrue(Main.checkFiles());
			// The download from the self-signed server is expected to fail.
			assertFalse(Main.updateFiles());

			UpdaterConfig.https = true;
			UpdaterConfig.downloadList = address;
			assertFalse(Main.getConfig());
			// Called twice: a failed handshake must not let the next attempt succeed.
			assertFalse(Main.getConfig());
		} finally {
			// Restores the static settings so later tests use the plain http list again.
			UpdaterConfig.https = false;
			UpdaterConfig.downloadList = list;
			https.stop(0);
		}
	}

	@Test
	public void startLauncherRunsTheMainClassOfTheWorkingFoldersJar() throws Exception {
		// Launcher must not be on the test classpath, so the printed line can only come from the
		// jar copied into the working folder.
		assertThrows(ClassNotFoundException.class, () -> Class.forName("Launcher"));
		assertTrue(Main.getConfig());
		Files.copy(served.resolve("launcher.jar"), working("launcher.jar").toPath());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes the launcher's println reach the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.StartLauncher();
		} finally {
			System.setOut(out);
		}
		// Two args, because the server was started with --user demo.
		assertTrue(printed.toString().contains("Launcher started with 2 args: --user demo"));
	}
}
