/*
 * Stand-in for the game's update server (launcher.updates.example/launcher_updater.php), which is not rebuilt here.
 * It computes its answer from a folder of real files: every file in it is listed with its MD5, size and a URL at which
 * this server serves it, except updater.jar and updater.exe, which make the "updater" entry. It answers the requests
 * that reach it as an HTTP proxy (absolute URIs) as well as direct ones.
 *
 * java -cp target/updater.jar stubs/server/stubs/UpdateServer.java FOLDER PORT UPDATER_VERSION LAUNCHER_PATH MAIN_CLASS [ARG...]
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.stream.Stream;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	public static HttpServer start(Path folder, int port, int version, String launcherPath, String mainClass, String... args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/launcher_updater.php", exchange -> {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
			JsonArray files = new JsonArray();
			try (Stream<Path> paths = Files.walk(folder)) {
				for (Path path : paths.filter(Files::isRegularFile).sorted().toList()) {
					if (!path.getParent().equals(folder) || !path.getFileName().toString().startsWith("updater.")) {
						files.add(describe(folder, path, base));
					}
				}
			}
			JsonObject updater = new JsonObject().add("version", version);
			for (String kind : new String[] {"jar", "exe"}) {
				Path path = folder.resolve("updater." + kind);
				updater.add(kind, Files.isRegularFile(path) ? describe(folder, path, base) : new JsonObject());
			}
			JsonArray launcherArgs = new JsonArray();
			for (String arg : args) {
				launcherArgs.add(arg);
			}
			JsonObject launcher = new JsonObject().add("path", launcherPath).add("mainClass", mainClass).add("args", launcherArgs);
			send(exchange, 200, new JsonObject().add("updater", updater).add("files", files).add("launcher", launcher).toString().getBytes("UTF-8"));
		});
		server.createContext("/files/", exchange -> {
			Path path = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
			if (path.startsWith(folder) && Files.isRegularFile(path)) {
				send(exchange, 200, Files.readAllBytes(path));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
		return server;
	}

	private static JsonObject describe(Path folder, Path path, String base) throws IOException {
		String name = folder.relativize(path).toString().replace(File.separatorChar, '/');
		byte[] bytes = Files.readAllBytes(path);
		try {
			String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
			return new JsonObject().add("path", name).add("md5", md5).add("size", bytes.length).add("url", base + name);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Path.of(args[0]).toAbsolutePath().normalize(), Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], args[4], Arrays.copyOfRange(args, 5, args.length));
		System.out.println("Update server on 127.0.0.1:" + args[1] + ", serving " + args[0]);
	}
}
