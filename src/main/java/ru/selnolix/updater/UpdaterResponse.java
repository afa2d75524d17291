/*
 * Parses the server's update description into the published updater build, the launcher files to
 * verify, and how to start the launcher. The updater, files and launcher keys are always read;
 * launcher args may be absent.
 */
package ru.selnolix.updater;

import java.util.ArrayList;
import java.util.List;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class UpdaterResponse {

	public Updater updater;
	public List<CdnFile> files;
	public Launcher launcher;

	public UpdaterResponse(JsonObject json) {
		updater = new Updater(json.get("updater").asObject());
		files = readFilesList(json.get("files").asArray());
		launcher = new Launcher(json.get("launcher").asObject());
	}

	private static List<CdnFile> readFilesList(JsonArray arr) {
		List<CdnFile> files = new ArrayList<CdnFile>();
		// Non-object entries are skipped.
		for (JsonValue val : arr) {
			if (val.isObject()) {
				files.add(new CdnFile(val.asObject()));
			}
		}
		return files;
	}

	private static List<String> readArgsList(JsonArray arr) {
		List<String> args = new ArrayList<String>();
		for (JsonValue val : arr) {
			// Non-string args are dropped.
			if (val.isString()) {
				args.add(val.asString());
			}
		}
		return args;
	}

	public static class Launcher {
		public String file;
		public String mainClass;
		public List<String> args;

		public Launcher(JsonObject json) {
			file = json.getString("path", null);
			mainClass = json.getString("mainClass", null);
			// args stays null when the key is absent, which StartLauncher treats as no arguments.
			args = json.get("args") == null ? null : readArgsList(json.get("args").asArray());
		}
	}

	public static class Updater {
		public int version;
		public CdnFile jar;
		public CdnFile exe;

		public Updater(JsonObject json) {
			// A missing version defaults to the local version, so isUpdateUpdater sees no update.
			version = json.getInt("version", UpdaterConfig.version);
			jar = new CdnFile(json.get("jar").asObject());
			exe = new CdnFile(json.get("exe").asObject());
		}
	}
}
