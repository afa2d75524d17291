/*
 * Checks that Main.checkFiles lists exactly the files whose local hash differs from the listed one
 * or that are missing. It uses a temporary user.home so the real working folder is not touched.
 * Two files are written holding "a", the list names three files, and the private UpdateList is
 * read back by reflection.
 */
package ru.selnolix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.eclipsesource.json.Json;

public class CheckFilesTest {

	@Test
	public void listsChangedAndMissingFilesOnly() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		try {
			File folder = Util.getWorkingDirectory(UpdaterConfig.launcherFolder);
			Files.writeString(new File(folder, "same.txt").toPath(), "a");
			Files.writeString(new File(folder, "changed.txt").toPath(), "a");
			// md5("a") = 0cc175b9c0f1b6a831c399e269772661, md5("b") = 92eb5ffee6ae2fec3ad71c777531578f
			Main.updaterResponse = new UpdaterResponse(Json.parse("{\"updater\": {\"jar\": {}, \"exe\": {}}, \"launcher\": {\"args\": []}, \"files\": ["
					+ "{\"path\": \"same.txt\", \"md5\": \"0CC175B9C0F1B6A831C399E269772661\"},"
					+ "{\"path\": \"changed.txt\", \"md5\": \"92eb5ffee6ae2fec3ad71c777531578f\"},"
					+ "{\"path\": \"missing.txt\", \"md5\": \"92eb5ffee6ae2fec3ad71c777531578f\"}]}").asObject());

			assertTrue(Main.checkFiles());

			// UpdateList is private and static, which is why reflection and get(null) are used.
			Field field = Main.class.getDeclaredField("UpdateList");
			field.setAccessible(true);
			List<String> paths = new ArrayList<String>();
			for (CdnFile file : (List<CdnFile>) field.get(null)) {
				paths.add(file.path);
			}
			assertEquals(List.of("changed.txt", "missing.txt"), paths);
		} finally {
			// Restored even on failure, so later tests see the real home folder.
			System.setProperty("user.home", home);
		}
	}
}
