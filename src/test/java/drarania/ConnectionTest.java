/*
 * Drives the whole program through its SWT widgets against a local OpenVPN server launched by a
 * shell script under stubs/, with the openvpn found on the PATH as the client. startServer writes
 * an accounts file, starts the script on a free port and waits until its log reports that
 * initialization completed. Each test then calls start, which writes a fresh configuration through
 * Gui, copies the server's template into the program's home and runs Drarania.start. The tests
 * cover a full connect and disconnect through the tray, refused login data, a missing or
 * unreadable template, the proxy on the command line, and a silent reconnect after a wake.
 */
package drarania;

import static drarania.Gui.find;
import static drarania.Gui.lang;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connections through the real openvpn against the VPN server stand-in of stubs/.
 */
class ConnectionTest {

	/**
	 * Server working folder under target, cleared before each run of the class.
	 */
	private static final File SERVER = new File("target/vpn-server");
	private static Process server;
	private static String openvpn;

	@BeforeAll
	static void startServer() throws Exception {
		FileUtils.deleteQuietly(SERVER);
		SERVER.mkdirs();
		// The one account the tests can log in with; any other password is refused.
		FileUtils.writeStringToFile(new File(SERVER, "accounts"), "joe@example.com secret\n", "UTF-8");
		File log = new File(SERVER, "openvpn.log");
		server = new ProcessBuilder("bash", "stubs/vpn-server.sh", String.valueOf(freePort()), SERVER.getPath(),
				SERVER.getPath() + "/accounts").redirectErrorStream(true).redirectOutput(log).start();
		// Waits up to 30 seconds for the server, failing early if the script exits first.
		long end = System.currentTimeMillis() + 30000;
		while (!(log.exists() && FileUtils.readFileToString(log, "UTF-8").contains("Initialization Sequence Completed"))) {
			assertTrue(server.isAlive() && System.currentTimeMillis() < end, "the VPN server stand-in did not start");
			Thread.sleep(100);
		}
		// The client binary's path, written as sys.openVPNDir, which doConnect uses as the
		// command's first element.
		openvpn = new String(new ProcessBuilder("which", "openvpn").start().getInputStream().readAllBytes()).trim();
	}

	@AfterAll
	static void stop() {
		Gui.stop();
		server.destroy();
	}

	// a free port
	private static int freePort() {
		// Starts at a random port from 20000 to 29999 and counts up until one binds; the socket
		// closes before returning, so the port is free at that moment but not reserved.
		for (int port = 20000 + new Random().nextInt(10000);; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException e) {
				// taken
			}
		}
	}

	// Starts the program with the stand-in's template and these lines in drarania.conf.
	private static Shell start(String... conf) throws IOException {
		List<String> lines = new ArrayList<String>(Arrays.asList(conf));
		// Appended after the test's own lines; updates and the welcome screen are off, and each
		// start gets its own management port.
		Collections.addAll(lines, "sys.configFile drarania.ovpn.template", "sys.openVPNDir " + openvpn,
				"sys.updates disabled", "ui.startOpen false", "sys.managementPort " + freePort());
		Gui.fresh(lines.toArray(new String[0]));
		FileUtils.copyFile(new File(SERVER, Constant.DEFAULT_OPENVPN_CFG_TEMPLATE), Gui.home(Constant.DEFAULT_OPENVPN_CFG_TEMPLATE));
		Drarania.start();
		return Drarania.getSwtFrame().swtFrameShell;
	}

	private static void login(Shell frame, String user, String password) {
		// The first Text is the user name and the second the password, in creation order.
		List<Text> fields = Gui.all(frame, Text.class);
		fields.get(0).setText(user);
		fields.get(1).setText(password);
		Gui.click(frame, lang("dialog.welcome.login"));
	}

	private static MenuItem tray(String key) {
		return Gui.menuItem(Drarania.trayMenu, Drarania.getResources().getLanguage().getTrayMenuText(key));
	}

	private static boolean shows(Shell frame, String key) {
		return find(frame, Label.class, lang(key)) != null;
	}

	// Logs in and expects a message box whose text the program logs.
	private static void loginFails(Shell frame, String user, String password, String message) {
		// showMessage logs the title and message, so the log shows which error was reported.
		ByteArrayOutputStream log = Gui.captureLog();
		// Number of message boxes seen so far; the wait below ends when one more has opened.
		int messageBoxes = Gui.messageBoxes;
		Gui.closeMessageBox();
		login(frame, user, password);
		Gui.waitFor(() -> Gui.messageBoxes > messageBoxes);
		assertTrue(log.toString().contains(lang(message)), message);
		assertFalse(Drarania.isAliveConnection());
	}

	@Test
	void aListedAccountConnectsAndTheTraysDisconnectEndsIt() throws Exception {
		Shell frame = start();
		// Right after start, with no connection, disconnect is disabled.
		assertFalse(tray("disconnect").getEnabled());
		login(frame, "joe@example.com", "secret");
		assertTrue(shows(frame, "dialog.text.connecting"));
		assertSame(Drarania.getResources().getImageResource(Constant.IMG_CONNECTING), Drarania.getTrayItem().getImage());
		// isAliveConnection becomes true only in the callback that runs on CONNECTED.
		Gui.waitFor(Drarania::isAliveConnection);
		assertTrue(shows(frame, "dialog.text.connection.established"));
		assertSame(Drarania.getResources().getImageResource(Constant.IMG_CONNECTED), Drarania.getTrayItem().getImage());
		assertTrue(tray("disconnect").getEnabled());
		assertFalse(tray("connect").getEnabled());

		// abortConnection runs within the selection, so the idle state can be checked right away.
		Gui.select(tray("disconnect"));
		assertFalse(Drarania.isAliveConnection());
		assertTrue(shows(frame, "dialog.text.idle"));
		assertSame(Drarania.getResources().getImageResource(Constant.IMG_DISCONNECTED), Drarania.getTrayItem().getImage());
		assertFalse(tray("disconnect").getEnabled());
	}

	@Test
	void aWrongPasswordIsRefusedAndAnUntickedRememberForgetsTheSavedLogin() throws Exception {
		Shell frame = start("sys.confUname joe@example.com", "sys.confPwd old");
		Button remember = find(frame, Button.class, lang("dialog.check.remember"));
		// A saved user name ticks Remember when the window is built.
		assertTrue(remember.getSelection());
		remember.setSelection(false);
		loginFails(frame, "joe@example.com", "wrong", "error.auth.failed.msg");
		// Unticking Remember removes both saved keys even though this login fails.
		assertFalse(Gui.conf().contains("sys.confUname") || Gui.conf().contains("sys.confPwd"));
	}

	@Test
	void aMissingTemplateOrMissingLoginDataStopTheAttempt() throws Exception {
		Shell frame = start();
		// The server's template requires authentication, so empty fields are refused before
		// openvpn starts.
		loginFails(frame, "", "", "error.no.login.msg");
		Gui.home(Constant.DEFAULT_OPENVPN_CFG_TEMPLATE).delete();
		loginFails(frame, "joe@example.com", "secret", "checker.noopenvpn.config");

		// a template that is there but cannot be read
		frame = start();
		Gui.home(Constant.DEFAULT_OPENVPN_CFG_TEMPLATE).delete();
		Gui.home(Constant.DEFAULT_OPENVPN_CFG_TEMPLATE).mkdir();
		loginFails(frame, "joe@example.com", "secret", "checker.noopenvpn.config");
	}

	@Test
	void theManualProxyBecomesHttpProxyAndAFailedAttemptIsReported() throws Exception {
		int port = freePort();
		// The proxy points at a free port that nothing listens on, and connect-retry-max is 1, so
		// the run ends without reaching CONNECTED.
		Shell frame = start("sys.proxy custom", "sys.proxy.address http://127.0.0.1:" + port, "sys.proxy.port " + port,
				"sys.connectRetryMax 1");
		ByteArrayOutputStream log = Gui.captureLog();
		loginFails(frame, "joe@example.com", "secret", "connection.failed");
		// The URL's scheme and port are stripped to the host, and the port setting follows it.
		assertTrue(log.toString().contains("--http-proxy, 127.0.0.1, " + port + "]"));
	}

	@Test
	void aLiveConnectionIsReestablishedSilentlyAfterAWake() throws Exception {
		Shell frame = start();
		login(frame, "joe@example.com", "secret");
		Gui.waitFor(Drarania::isAliveConnection);
		// The balloon from the first connection, kept to compare after the wake.
		ToolTip balloon = Drarania.getTrayItem().getToolTip();

		// Calls the wake listener directly, as the wake watch does after a long clock gap.
		new WakeListener().handleEvent();
		Gui.waitFor(() -> shows(frame, "dialog.text.connecting"));
		Gui.waitFor(Drarania::isAliveConnection);
		// The same tooltip means no new balloon was shown, so the reconnect ran silently.
		assertSame(balloon, Drarania.getTrayItem().getToolTip());
	}
}
