package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The update cycle against the test's own updates server, and Launcher
 * applying what it staged.
 */
class UpdateTest {

	private static final File SERVED = new File("target/update-server");
	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(SERVED, exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
			if (file.isFile())
				Files.copy(file.toPath(), exchange.getResponseBody());
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		Gui.stop();
		server.stop(0);
	}

	private static String sha256(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	// Serves an archive of that version, a config file and a push; the archive's checksum is given, or its own when null.
	private static void publish(String version, String checksum) throws Exception {
		FileUtils.deleteQuietly(SERVED);
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(archive)) {
			for (String entry : new String[] { "drarania/bin/drarania.jar", "drarania/lib/tos.html", "drarania/ui/main16x16.png" }) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(("new " + entry).getBytes("UTF-8"));
			}
		}
		FileUtils.writeByteArrayToFile(new File(SERVED, "dist/drarania-" + version + ".zip"), archive.toByteArray());
		byte[] config = "remote vpn2.example 1194\n".getBytes("UTF-8");
		FileUtils.writeByteArrayToFile(new File(SERVED, "config/extra.ovpn"), config);
		String list = "<updates><dist type=\"archive\" source=\"" + url + "/dist\"><item target=\"windows\" version=\"9.0.0\" checksum=\"0\">"
				+ "w.zip</item><item target=\"linux\" version=\"" + version + "\" checksum=\""
				+ (checksum == null ? sha256(archive.toByteArray()) : checksum) + "\">drarania-" + version + ".zip</item></dist>"
				+ "<config source=\"" + url + "/config\"><item checksum=\"" + sha256(config).toUpperCase() + "\" size=\"25\">extra.ovpn</item></config>"
				+ "<rtconfig><push target=\"*\" parameter=\"sys.connectRetry\">7</push></rtconfig></updates>";
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(SERVED, Constant.UPDATES_LIST_FILE)))) {
			out.write(list.getBytes("UTF-8"));
		}
	}

	private static void startWithUpdates(String mode) throws Exception {
		Gui.fresh("sys.configFile drarania.ovpn.template", "sys.updatesServer " + url, "sys.updates " + mode, "ui.startOpen false");
		Drarania.start();
	}

	@Test
	void aStartDownloadsVerifiesAndStagesANewerVersionConfigFilesAndPushes() throws Exception {
		publish("2.7.0", null);
		startWithUpdates("auto");
		Gui.waitFor(() -> Drarania.getTrayItem().getToolTip() != null);

		assertEquals("Update downloaded", Drarania.getTrayItem().getToolTip().getText());
		assertTrue(Gui.home("updates/updates-pending").exists());
		assertEquals("new drarania/bin/drarania.jar", FileUtils.readFileToString(Gui.home("updates/dist/drarania/bin/drarania.jar"), "UTF-8"));
		assertEquals("extra.ovpn\n", FileUtils.readFileToString(Gui.home("updates/config-list"), "UTF-8"));
		assertTrue(Gui.home("updates/dist/extra.ovpn").exists());
		assertTrue(Gui.conf().contains("sys.connectRetry 7\n"));
	}

	@Test
	void aWrongChecksumUnpacksNothingAndAnOlderVersionIsNotDownloaded() throws Exception {
		publish("2.7.0", "00ff");
		startWithUpdates("disabled");
		new UpdateThread("updates").run();
		assertTrue(Gui.home("updates/drarania-2.7.0.zip").exists());
		assertFalse(Gui.home("updates/dist").exists());
		assertFalse(Gui.home("updates/updates-pending").exists());

		publish("2.5.9", null);
		startWithUpdates("disabled");
		new UpdateThread("updates").run();
		assertFalse(Gui.home("updates/drarania-2.5.9.zip").exists());
		assertTrue(Gui.home("updates/config-list").exists());
		assertFalse(Gui.home("updates/updates-pending").exists());
	}

	@Test
	void launcherAppliesAStagedUpdateAndConfigListAndKeepsWhatAnUpdateLacks() throws Exception {
		File root = new File("target/launcher").getAbsoluteFile();
		FileUtils.deleteQuietly(root);
		File install = new File(root, "install"), home = new File(root, "home"), updates = new File(home, ".drarania/updates");
		for (String dir : new String[] { "bin", "lib", "ui" }) {
			FileUtils.writeStringToFile(new File(install, dir + "/old"), "old", "UTF-8");
			FileUtils.writeStringToFile(new File(updates, "dist/drarania/" + dir + "/new"), "new", "UTF-8");
		}
		FileUtils.writeStringToFile(new File(updates, "updates-pending"), "", "UTF-8");
		FileUtils.writeStringToFile(new File(updates, "dist/extra.ovpn"), "remote vpn2.example 1194\n", "UTF-8");
		FileUtils.writeStringToFile(new File(updates, "outside"), "outside", "UTF-8");
		FileUtils.writeStringToFile(new File(updates, "config-list"), "extra.ovpn\n../outside\n", "UTF-8");

		launch(install, home);

		for (String dir : new String[] { "bin", "lib", "ui" }) {
			assertEquals("new", FileUtils.readFileToString(new File(install, dir + "/new"), "UTF-8"));
			assertFalse(new File(install, dir + "/old").exists());
			assertTrue(new File(updates, "dist/backup/" + dir + "/old").exists());
		}
		assertFalse(new File(updates, "updates-pending").exists());
		assertEquals("remote vpn2.example 1194\n", FileUtils.readFileToString(new File(home, ".drarania/extra.ovpn"), "UTF-8"));
		assertFalse(new File(home, "outside").exists());
		assertFalse(new File(updates, "config-list").exists());

		// an update that brings no ui/ keeps the current one
		FileUtils.writeStringToFile(new File(updates, "dist/drarania/bin/newer"), "newer", "UTF-8");
		FileUtils.writeStringToFile(new File(updates, "updates-pending"), "", "UTF-8");
		launch(install, home);
		assertTrue(new File(install, "bin/newer").exists());
		assertEquals("new", FileUtils.readFileToString(new File(install, "ui/new"), "UTF-8"));
	}

	private static void launch(File install, File home) throws Exception {
		ProcessBuilder launcher = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Launcher")
				.directory(install).redirectErrorStream(true).redirectOutput(new File(install.getParentFile(), "launcher.log"));
		launcher.environment().put("HOME", home.getPath());
		Process process = launcher.start();
		// Launcher then starts the program, which has no images here and stops
		if (!process.waitFor(60, TimeUnit.SECONDS))
			process.destroy();
	}
}
