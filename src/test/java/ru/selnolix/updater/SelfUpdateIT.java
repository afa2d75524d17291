/*
 * Runs a copy of the packaged updater jar in a separate JVM against the stub update server, then
 * checks the files and processes it leaves. The served updater.jar differs from the running one
 * and carries a higher version. The first process must end within 60 seconds with its own jar
 * replaced. A process started with the same jar path must then open the downloaded launcher jar.
 * Open files are read through /proc, so the test needs Linux.
 */
package ru.selnolix.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

// The self-update of the packaged jar, run as a user runs it
public class SelfUpdateIT {

	@Test
	public void packagedJarReplacesItselfRestartsAndGoesOnToTheLauncher() throws Exception {
		Path home = Files.createTempDirectory("home");
		Path served = Files.createTempDirectory("served");
		Path self = home.resolve("updater.jar");
		Files.copy(Path.of("target/updater.jar"), self);
		Files.copy(Path.of("target/served/launcher.jar"), served.resolve("launcher.jar"));
		Path newer = Files.copy(self, served.resolve("updater.jar"));
		// Adding an entry through the zip file system makes the served jar's bytes differ from
		// self, so the replacement can be detected.
		try (FileSystem jar = FileSystems.newFileSystem(newer)) {
			Files.writeString(jar.getPath("newer.txt"), "another updater");
		}
		// One version above the packaged UpdaterConfig.version, so the running updater is expected
		// to replace itself.
		HttpServer server = UpdateServer.start(served, 0, UpdaterConfig.version + 1, "launcher.jar", "Launcher");
		Path launcher = home.resolve(UpdaterConfig.launcherFolder).resolve("launcher.jar");
		try {
			ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", self.toString());
			// The JVM reads JAVA_TOOL_OPTIONS at start-up, so proxy and home settings reach the
			// child without changing its command line.
			builder.environment().put("JAVA_TOOL_OPTIONS", "-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getAddress().getPort() + " -Duser.home=" + home);
			Process first = builder.redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
			assertTrue(first.waitFor(60, TimeUnit.SECONDS));
			assertArrayEquals(Files.readAllBytes(newer), Files.readAllBytes(self));
			assertFalse(Files.exists(home.resolve(UpdaterConfig.launcherFolder).resolve("updater.jar")));

			// The restarted updater downloads the launcher's jar and loads it: it holds the jar open
			boolean loaded = false;
			// Polls every 100 ms for up to 600 tries, 60 seconds in all.
			for (int i = 0; i < 600 && !loaded; i++) {
				Thread.sleep(100);
				loaded = restarted(self).map(process -> holds(process, launcher)).orElse(false);
			}
			assertTrue(loaded);
			assertEquals(Files.size(served.resolve("launcher.jar")), Files.size(launcher));
		} finally {
			server.stop(0);
			restarted(self).ifPresent(ProcessHandle::destroy);
		}
	}

	private static Optional<ProcessHandle> restarted(Path self) {
		// Picks the first process whose arguments contain self's path. The first child has already
		// ended when the loop runs, so a match is the restarted one.
		return ProcessHandle.allProcesses().filter(p -> Arrays.asList(p.info().arguments().orElse(new String[0])).contains(self.toString())).findFirst();
	}

	private static boolean holds(ProcessHandle process, Path file) {
		// Each entry under /proc/PID/fd is a symlink to an open file. Any failure, such as the
		// process having exited, counts as not holding the file.
		try (Stream<Path> fds = Files.list(Path.of("/proc", String.valueOf(process.pid()), "fd"))) {
			for (Path fd : fds.toList()) {
				if (file.equals(Files.readSymbolicLink(fd))) {
					return true;
				}
			}
		} catch (Exception closed) {
		}
		return false;
	}
}
