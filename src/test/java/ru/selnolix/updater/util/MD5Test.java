/*
 * Hashes a temporary file holding "abc" and expects its well-known MD5 digest as 32 lowercase hex
 * characters.
 */
package ru.selnolix.updater.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MD5Test {

	@Test
	public void hashesAFileToLowerCaseHex() throws Exception {
		File file = File.createTempFile("md5", ".txt");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "abc");

		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.asHex(MD5.getHash(file)));
	}
}
