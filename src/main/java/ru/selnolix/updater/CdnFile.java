/*
 * Holds one downloadable file entry read from JSON; missing strings become null and a missing size
 * becomes 0.
 */
package ru.selnolix.updater;

import com.eclipsesource.json.JsonObject;

public class CdnFile {

	public final String path;
	public final int size;
	public final String md5;
	public final String url;

	public CdnFile(JsonObject json) {
		path = json.getString("path", null);
		md5 = json.getString("md5", null);
		url = json.getString("url", null);
		size = json.getInt("size", 0);
	}
}
