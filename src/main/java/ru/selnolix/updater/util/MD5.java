/*
 * Computes a file's MD5 digest by streaming it in 64 KiB chunks, and turns a digest into lowercase
 * hex with two characters per byte.
 */
package ru.selnolix.updater.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public static byte[] getHash(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(file);
		try {
			byte[] buffer = new byte[65536];
			int length;
			// The stream is closed in finally even when a read fails; the digest is taken only
			// after the whole file is read.
			while ((length = is.read(buffer)) != -1) {
				digest.update(buffer, 0, length);
			}
		} finally {
			is.close();
		}
		return digest.digest();
	}

	public static String asHex(byte[] hash) {
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			// %02x treats a negative byte as unsigned, so -1 becomes ff and 10 becomes 0a. A
			// 16-byte MD5 digest gives 32 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
