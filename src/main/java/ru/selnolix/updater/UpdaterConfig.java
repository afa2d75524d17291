/*
 * Static mutable settings; main flips https at runtime when every config request fails.
 */
package ru.selnolix.updater;

public class UpdaterConfig {
	public static int version = 1;
	public static String titleUpdater = "SelnoLix Updater";
	public static boolean https  = false;
	public static String downloadList = "launcher.updates.example/launcher_updater.php";
	public static String launcherFolder = "selnolix";
}
