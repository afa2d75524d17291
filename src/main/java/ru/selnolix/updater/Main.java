/*
 * Runs the updater window and its whole flow: main fetches the JSON update description, replaces
 * the running updater when a newer one is published, then downloads launcher files whose MD5
 * differs and starts the launcher in-process. The static fields are shared state: getConfig fills
 * updaterResponse and every later step reads it, checkFiles or isUpdateUpdater fills UpdateList
 * and updateFiles consumes it, and lastThrowable carries a failure to the error dialog. One
 * progress bar on the logo panel shows each stage and turns red or orange to signal state.
 */
package ru.selnolix.updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import com.eclipsesource.json.Json;
import ru.selnolix.updater.util.MD5;

public class Main extends JFrame {

	private static final long serialVersionUID = 6050243704896603246L;
	private static JPanel Logo = new LogoPanel();
	private static JProgressBar progress = new JProgressBar();
	/**
	 * Files still to download; each check clears and refills it, so updateFiles must run after
	 * checkFiles or isUpdateUpdater.
	 */
	private static List<CdnFile> UpdateList = new ArrayList<CdnFile>();

	/**
	 * Last exception recorded by getConfig or updateFiles, passed by main to the error dialog.
	 */
	public static Throwable lastThrowable;

	public static UpdaterResponse updaterResponse = null;

	public static boolean trustAll = false;

	public static List<Image> iconImages = new ArrayList<Image>();

	static {

		// Icons are loaded largest first; a size whose resource is missing or unreadable is
		// printed and skipped, so the list may be shorter or empty.
		int[] iconSizes = {256, 128, 64, 48, 32, 24, 16};

		for (int sz : iconSizes) {
			try {
				URL url = Main.class.getResource("/ru/selnolix/updater/icons/icon-" + sz + ".png");
				BufferedImage image = ImageIO.read(url);

				iconImages.add(image);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Main() {

		// Disable window decorations
		setUndecorated(true);

		setTitle(UpdaterConfig.titleUpdater);
		setSize(480, 333);
		setLocationRelativeTo(null);
		setResizable(false);
		// A fully transparent background on the undecorated frame lets areas the logo does not
		// cover show through.
		this.setBackground(new Color(0, 0, 0, 0));
		if (iconImages.size() > 0)
			setIconImages(iconImages);
		progress.setUI(new ExtendedProgressBarUI(new Color(59, 17, 91)));
		progress.setForeground(new Color(54, 246, 253));
		progress.setBorder(new EmptyBorder(3, 3, 3, 3));
		progress.setBorderPainted(true);
		// A maximum of 0 keeps the bar empty until a stage sets its own range.
		progress.setMaximum(0);
		progress.setMinimum(0);
		progress.setValue(0);
		add(Logo, BorderLayout.CENTER);
		// Absolute bounds work because LogoPanel uses a null layout.
		progress.setBounds(48, 228, 380, 28);
		progress.setOpaque(false);
		Logo.add(progress);
		setVisible(true);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				new Thread() {
					@Override
					public void run() {
						try {
							sleep(30000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						System.out.println("FORCING EXIT!");
						System.exit(0);
					}
				}.start();
				System.exit(0);
			}
		});
	}

	/**
	 * Only child components are painted, so the frame's own background fill is skipped and the
	 * transparency set in the constructor remains.
	 */
	public void paint(Graphics g) {
		// Paint all components
		super.paintComponents(g);
	}

	/**
	 * Creates a file's parent directories under the launcher folder by trimming characters until
	 * the path ends in a slash, e.g. "libs/a.jar" becomes "libs/". A path with no slash is trimmed
	 * to empty and the next substring throws, which the catch swallows, so nothing is created;
	 * paths of length 0 or 1 are skipped.
	 */
	private static void MKDir(String path) {
		try {
			if (path.length() > 1) {
				while (!path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				File f = new File(Util.getWorkingDirectory(UpdaterConfig.launcherFolder), path);
				f.mkdirs();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Loads the launcher jar named by the response in a new class loader and calls its static
	 * main(String[]) on the current thread, so this returns only when that main returns. Arguments
	 * come from the response or are empty; any failure is printed and shown in the error dialog.
	 */
	public static void StartLauncher() {
		try {
			System.out.println("Running Launcher");
			File PathToJar = new File(Util.getWorkingDirectory(UpdaterConfig.launcherFolder), updaterResponse.launcher.file);

			List<String> Params = new ArrayList<String>();

			if (updaterResponse.launcher.args != null) Params = updaterResponse.launcher.args;

			ArrayList<URL> urls = new ArrayList<URL>();

			urls.add(PathToJar.toURI().toURL());

			URLClassLoader Loader = new URLClassLoader(urls.toArray(new URL[urls.size()]));

			Class<?> Start = Loader.loadClass(updaterResponse.launcher.mainClass);
			Method main = Start.getMethod("main", String[].class);

			// The array is wrapped in Object[] so invoke passes it as the single String[] argument
			// instead of spreading it as varargs.
			main.invoke(null, new Object[] {Params.toArray(new String[0])});
		} catch (Throwable e) {
			e.printStackTrace();
			Error.load();
			Error.show("SelnoLix Updater Error", e);
		}
	}

	/**
	 * Downloads every UpdateList entry into the launcher folder in up to three full passes; a
	 * failure anywhere restarts from the first file, and true is returned after the first pass
	 * that finishes. Progress counts bytes against the sum of listed sizes, e.g. files of 100 and
	 * 300 bytes give a maximum of 400.
	 */
	public static boolean updateFiles() {
		for (int j = 0; j < 3; j++) {
			try {
				if (UpdateList.size() != 0) {
					progress.setValue(0);
					int sumSize = 0;

					for (CdnFile cdnFile : UpdateList)
						sumSize += cdnFile.size;

					progress.setMaximum(sumSize);
				} else {
					// An empty list shows a full bar (1 of 1), the loop below does nothing and the
					// method returns true at once.
					progress.setValue(1);
					progress.setMaximum(1);
				}
				for (CdnFile file : UpdateList) {
					MKDir(file.path);

					System.out.println("DOWNLOAD: " + file.path);
					HttpURLConnection urlconnection = null;

					URL currentUrl = new URL(file.url);

					// Follows 301 or 302 redirects, resolving Location against the current URL;
					// any other status leaves the loop keeping that connection.
					for (int i = 0; i < 3; i++) {
						urlconnection = (HttpURLConnection) currentUrl.openConnection();

						// Force-disabling SSL verification
						if (trustAll && (urlconnection instanceof HttpsURLConnection)) {
							// Create a trust manager that does not validate certificate chains
							TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {

								@Override
								public java.security.cert.X509Certificate[] getAcceptedIssuers() {
									return new X509Certificate[0];
								}

								@Override
								public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
								}

								@Override
								public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
								}
							}};

							HostnameVerifier ALL_TRUSTING_HOSTNAME_VERIFIER = new HostnameVerifier() {
								@Override
								public boolean verify(String hostname, SSLSession session) {
									return true;
								}
							};

							try {
								SSLContext sc = SSLContext.getInstance("SSL");
								sc.init(null, trustAllCerts, new SecureRandom());
								((HttpsURLConnection) urlconnection).setSSLSocketFactory(sc.getSocketFactory());
								((HttpsURLConnection) urlconnection).setHostnameVerifier(ALL_TRUSTING_HOSTNAME_VERIFIER);
							} catch (GeneralSecurityException e) {
								e.printStackTrace();
							}
						}

						urlconnection.setConnectTimeout(48 * 1000);
						urlconnection.setRequestProperty("Accept-Charset", "UTF-8");
						urlconnection.setRequestProperty("User-Agent", "SelnoLix Updater");
						switch (urlconnection.getResponseCode()) {
							case HttpURLConnection.HTTP_MOVED_PERM:
							case HttpURLConnection.HTTP_MOVED_TEMP:
								currentUrl = new URL(currentUrl, urlconnection.getHeaderField("Location"));
								urlconnection.disconnect();

								continue;
						}
						break;
					}

					InputStream inputstream = null;
					FileOutputStream fos = null;
					try {
						inputstream = urlconnection.getInputStream();
						fos = new FileOutputStream(new File(Util.getWorkingDirectory(UpdaterConfig.launcherFolder), file.path));

						int n;
						byte[] bytes = new byte[65536];

						// Each chunk is written and added to the bar, so progress tracks bytes
						// actually received.
						while ((n = inputstream.read(bytes, 0, bytes.length)) != -1) {
							fos.write(bytes, 0, n);
							progress.setValue(progress.getValue() + n);
						}
					} finally {
						// The connection and both streams are released whether the copy succeeds
						// or throws, so a retry starts with no open file.
						urlconnection.disconnect();
						if (inputstream != null) inputstream.close();
						if (fos != null) fos.close();
					}
				}
				return true;
			} catch (SSLHandshakeException certificateException) {
				// A handshake failure is recorded without recoloring the bar; other failures turn
				// it red.
				lastThrowable = certificateException;
				certificateException.printStackTrace();
			} catch (Exception e) {
				lastThrowable = e;
				progress.setForeground(Color.RED);
			}
			// Waits between passes: 0 ms after the first failure, 4848 ms after the second, none
			// after the last.
			if (j != 2) try {
				Thread.sleep(j * 4848);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Rebuilds UpdateList with each listed file whose expected MD5 differs, ignoring case, from
	 * Util.getMd5 of its path, advancing the bar by one per file. Any exception, such as an entry
	 * with no md5, turns the bar red and returns false.
	 */
	public static boolean checkFiles() {
		UpdateList.clear();

		try {
			List<CdnFile> fileArrayList = updaterResponse.files;

			progress.setValue(0);
			progress.setMaximum(fileArrayList.size());

			for (CdnFile cdnFile : fileArrayList) {
				if (!cdnFile.md5.toLowerCase().equals(Util.getMd5(cdnFile.path).toLowerCase())) {
					UpdateList.add(cdnFile);
				}
				progress.setValue(progress.getValue() + 1);
			}

			return true;
		} catch (Exception e) {
			progress.setForeground(Color.RED);
			return false;
		}
	}

	public static boolean getConfig() {
		try {
			updaterResponse = new UpdaterResponse(Json.parse(Util.getHttpContent((UpdaterConfig.https ? "https://" : "http://") + UpdaterConfig.downloadList + "?version=" + UpdaterConfig.version, trustAll)).asObject());
			return true;
		} catch (SSLHandshakeException certificateException) {
			lastThrowable = certificateException;
			certificateException.printStackTrace();
		} catch (Throwable e) {
			lastThrowable = e;
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true when main must stop: a replacement updater was started or an error dialog was
	 * shown. False means the running updater is current, because the published version equals the
	 * local one or the running file already has the published MD5.
	 */
	public static boolean isUpdateUpdater() {
		UpdateList.clear();

		try {
			if (UpdaterConfig.version == updaterResponse.updater.version) {
				return false;
			}

			File self = Util.getSelf();

			if (!self.exists()) {
				// Codes used: 24 running file missing, 48 it is a directory, 37 its name ends
				// neither in .jar nor .exe, 13 download or any later failure, 4848 downloaded MD5
				// still wrong.
				errorUpdate(24);
				return true;
			}
			if (self.isDirectory()) {
				errorUpdate(48);
				return true;
			}

			CdnFile cdnFile = null;

			// The variant is chosen by file extension compared in lower case.
			if (self.toString().toLowerCase().endsWith(".jar")) {
				cdnFile = updaterResponse.updater.jar;
			}
			if (self.toString().toLowerCase().endsWith(".exe")) {
				cdnFile = updaterResponse.updater.exe;
			}

			if (cdnFile == null) {
				errorUpdate(37);
				return true;
			}
			if (cdnFile.md5.toLowerCase().equals(MD5.asHex(MD5.getHash(self)).toLowerCase())) {
				return false;
			}

			progress.setValue(0);
			progress.setMaximum(1);
			progress.setForeground(Color.ORANGE);

			// Download is skipped when a copy with the right MD5 already sits at that path in the
			// launcher folder.
			if (!cdnFile.md5.toLowerCase().equals(Util.getMd5(cdnFile.path).toLowerCase())) {
				UpdateList.add(cdnFile);
			}

			progress.setValue(1);

			if (!updateFiles()) {
				errorUpdate(13);
				return true;
			}
			if (!cdnFile.md5.toLowerCase().equals(Util.getMd5(cdnFile.path).toLowerCase())) {
				errorUpdate(4848);
				return true;
			}

			ClassLoader classLoader = Main.class.getClassLoader();

			// Util.loadAllClassesFromJar runs before the class loader is closed and before the
			// running file is overwritten below; keep this order.
			Util.loadAllClassesFromJar();

			if (classLoader instanceof Closeable) {
				((Closeable) classLoader).close();
			}

			File in = new File(Util.getWorkingDirectory(UpdaterConfig.launcherFolder), cdnFile.path);
			InputStream is = null;
			OutputStream os = null;
			try {
				is = new FileInputStream(in);
				// Copies the downloaded file over the running file, then deletes the downloaded
				// copy.
				os = new FileOutputStream(self);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
			} finally {
				if (is != null) is.close();
				if (os != null) os.close();
			}
			in.delete();
			// The new copy is started as java -jar from this JVM's java.home, for the .exe variant
			// too.
			List<String> Params = new ArrayList<String>();
			Params.add(System.getProperty("java.home") + "/bin/java");
			Params.add("-jar");
			Params.add(self.toString());
			ProcessBuilder PB = new ProcessBuilder(Params);
			PB.start();
			return true;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			errorUpdate(13);
			return true;
		}
	}

	/**
	 * Codes 13 and 4848 get a message suggesting a retry or fresh download; every other code gets
	 * one suggesting the file be moved elsewhere first.
	 */
	public static void errorUpdate(int code) {
		switch (code) {
			case 13:
			case 4848:
				JOptionPane.showMessageDialog(null, "Невозможно обновить запускатор лаунчера (Код ошибки: " + code + ")\n" + "Попробуйте запустить еще раз или загрузить новую версию с сайта.", "SelnoLix Updater Error", JOptionPane.ERROR_MESSAGE);
				break;
			default:
				JOptionPane.showMessageDialog(null, "Невозможно обновить запускатор лаунчера (Код ошибки: " + code + ")\n" + "Попробуйте переместить этот файл куда-нибудь в другое место и запустить еще раз или скачать новую версию с сайта.", "SelnoLix Updater Error", JOptionPane.ERROR_MESSAGE);
				break;
		}
	}

	public static void main(String[] args) {
        // Set before the first network call so connections prefer IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");

		int i;
		new Main();
		try {
			// Try to get config content
			for (i = 0; i < 3; i++) {
				if (getConfig()) {
					break;
				}
				if (i != 2) {
					Thread.sleep(i * 4848);
				}
			}

			if (updaterResponse == null) {
				UpdaterConfig.https = !UpdaterConfig.https;
				for (i = 0; i < 3; i++) {
					if (getConfig()) {
						break;
					}
					if (i != 2) {
						Thread.sleep(i * 4848);
					}
				}
			}

			if (updaterResponse == null) {
				Error.load();
				Error.show("SelnoLix Updater Error", lastThrowable,
						"      Проверьте подключение к интернету. Если интернет работает хорошо, значит выключить антивирус и запустить лаунчер снова.");
				return;
			}

			if (isUpdateUpdater()) {
				// Waits 480 ms after a self-update or its error, then exits with -1.
				Thread.sleep(480);
				System.exit(-1);
				return;
			}
			// checkFiles must fill UpdateList before updateFiles downloads it, and the launcher
			// starts only after both succeed.
			if (!checkFiles()) {
				Error.load();
				Error.show("SelnoLix Updater Error", lastThrowable);
				return;
			}
			if (!updateFiles()) {
				Error.load();
				Error.show("SelnoLix Updater Error", lastThrowable);
				return;
			}
			StartLauncher();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
