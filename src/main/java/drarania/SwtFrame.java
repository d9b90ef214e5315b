/*
 * Builds the main window (login fields, status line, buttons and a menu bar) and runs one OpenVPN
 * process at a time for it. doConnect validates, patches the template, saves or forgets the login,
 * builds the openvpn command line with a loopback management port and starts a Connection thread.
 * That thread answers the management interface's hold and password requests, and reports CONNECTED
 * and the process's end back onto the SWT thread through asyncExec. The field connection marks the
 * current run: doConnect sets it, and abortConnection or the end callback clears it. Each callback
 * first checks that its run is still current, so an aborted run cannot change the display.
 * showState keeps the labels, tray icon, buttons and tray menu in step with connection and
 * connected.
 */
package drarania;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;

import checks.Checker;
import checks.OpenVPNConfigChecker;
import drarania.config.ConfigurationManager;
import drarania.config.ConfigurationPatch;
import drarania.util.lang.Language;

/**
 * The main window. It owns the VPN connection: OpenVPN started with the
 * patched template and driven over its management interface.
 */
public class SwtFrame extends Constant {

	public Shell swtFrameShell = null;

	// true while the VPN connection is established
	volatile boolean connected;

	/**
	 * Static so enableNotifications can switch it without an instance; only balloon reads it.
	 */
	private static boolean notifications;

	/**
	 * Run in order by doConnect; a checker can end the checks early through continueValidation.
	 */
	private Checker[] checkers = { new OpenVPNConfigChecker() };

	private Text textUser = null;
	private Text textPassword = null;
	private Button checkRemember = null;
	private Label labelStatus = null;
	private Button buttonLogin = null;
	private Button buttonLogout = null;

	private Connection connection = null;
	/**
	 * Set by setConnectionShouldRecover and consumed by the next doConnect, which makes that one
	 * run silent.
	 */
	private boolean recover;

	public SwtFrame() {
		notifications = Drarania.getConfigurationManager().isShowNotifications();
		createShell();
	}

	private static Language lang() {
		return Drarania.getResources().getLanguage();
	}

	private void createShell() {
		swtFrameShell = new Shell(SWT.DIALOG_TRIM | SWT.MIN);
		swtFrameShell.setText("drarania");
		swtFrameShell.setImage(Drarania.getResources().getImageResource(IMG_MAIN));
		swtFrameShell.setSize(390, 250);
		// With no layout, the widgets below are placed by absolute bounds inside the 390 by 250
		// shell.
		swtFrameShell.setLayout(null);
		// closing the window hides it to the tray
		swtFrameShell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				// Cancelling the close keeps the shell alive, so the window only hides to the
				// tray.
				e.doit = false;
				setVisible(false);
			}
		});
		Listener hide = new Listener() {
			public void handleEvent(Event e) {
				setVisible(false);
			}
		};

		Menu bar = new Menu(swtFrameShell, SWT.BAR);
		swtFrameShell.setMenuBar(bar);
		Menu menu = addMenu(bar, "file");
		addMenuItem(menu, "file.hide", hide);
		addMenuItem(menu, "file.quit", new Listener() {
			public void handleEvent(Event e) {
				Drarania.quit();
			}
		});
		menu = addMenu(bar, "options");
		addMenuItem(menu, "options.settings", new PreferencesListener());
		menu = addMenu(bar, "help");
		addMenuItem(menu, "help.about", new AboutListener());

		Label label = new Label(swtFrameShell, SWT.RIGHT);
		label.setBounds(new Rectangle(10, 18, 130, 20));
		label.setText(lang().getStringsText("dialog.register.email") + ":");
		textUser = new Text(swtFrameShell, SWT.BORDER);
		textUser.setBounds(new Rectangle(150, 15, 220, 24));
		label = new Label(swtFrameShell, SWT.RIGHT);
		label.setBounds(new Rectangle(10, 50, 130, 20));
		label.setText(lang().getStringsText("dialog.register.pass") + ":");
		textPassword = new Text(swtFrameShell, SWT.BORDER);
		textPassword.setBounds(new Rectangle(150, 47, 220, 24));
		textPassword.setEchoChar('*');
		checkRemember = new Button(swtFrameShell, SWT.CHECK);
		checkRemember.setBounds(new Rectangle(20, 82, 350, 20));
		checkRemember.setText(lang().getStringsText("dialog.check.remember"));
		// A saved user name ticks Remember; a saved password fills its field independently.
		String user = Drarania.getConfigurationManager().getConfUname();
		String password = Drarania.getConfigurationManager().getConfPwd();
		if (user != null) {
			textUser.setText(user);
			checkRemember.setSelection(true);
		}
		if (password != null)
			textPassword.setText(password);

		labelStatus = new Label(swtFrameShell, SWT.CENTER);
		labelStatus.setBounds(new Rectangle(20, 112, 350, 20));
		labelStatus.setText(lang().getStringsText("dialog.text.idle"));

		buttonLogin = new Button(swtFrameShell, SWT.NONE);
		buttonLogin.setBounds(new Rectangle(20, 145, 110, 30));
		buttonLogin.setText(lang().getStringsText("dialog.welcome.login"));
		buttonLogin.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				doConnect();
			}
		});
		buttonLogout = new Button(swtFrameShell, SWT.NONE);
		buttonLogout.setBounds(new Rectangle(140, 145, 110, 30));
		buttonLogout.setText(lang().getStringsText("dialog.button.abort"));
		buttonLogout.setEnabled(false);
		buttonLogout.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				abortConnection();
			}
		});
		Button buttonHide = new Button(swtFrameShell, SWT.NONE);
		buttonHide.setBounds(new Rectangle(260, 145, 110, 30));
		buttonHide.setText(lang().getStringsText("dialog.button.hide"));
		buttonHide.addListener(SWT.Selection, hide);
	}

	private Menu addMenu(Menu bar, String key) {
		MenuItem item = new MenuItem(bar, SWT.CASCADE);
		item.setText(lang().getMainMenuText(key));
		Menu menu = new Menu(swtFrameShell, SWT.DROP_DOWN);
		item.setMenu(menu);
		return menu;
	}

	private void addMenuItem(Menu menu, String key, Listener listener) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(lang().getMainMenuText(key));
		item.addListener(SWT.Selection, listener);
	}

	public boolean isVisible() {
		return swtFrameShell.isVisible();
	}

	public void setVisible(boolean visible) {
		swtFrameShell.setVisible(visible);
		// Show main window in the tray is enabled only while the window is hidden.
		Drarania.enableTrayItemMenu(lang().getTrayMenuText("showmainwindow"), !visible);
	}

	public static void enableNotifications(boolean enable) {
		notifications = enable;
	}

	public void setConnectionShouldRecover() {
		recover = true;
	}

	/**
	 * Asks before quitting when warn is set and the settings want it; ends a
	 * live connection. Returns false when the user chose to stay.
	 */
	public boolean exitFrame(boolean warn) {
		// With warn false, or the setting off, no question is asked, but a running connection is
		// still ended.
		if (warn && Drarania.getConfigurationManager().isWarnOnExit()) {
			MessageBox messageBox = new MessageBox(swtFrameShell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			messageBox.setText("drarania");
			messageBox.setMessage(lang().getStringsText(connected ? "connected.exitmessage" : "disconnected.exitmessage"));
			if (messageBox.open() == SWT.NO)
				return false;
		}
		abortConnection();
		return true;
	}

	public void doConnect() {
		// Any run in progress, even one not yet connected, blocks a second start.
		if (connection != null)
			return;
		for (int i = 0; i < checkers.length; i++) {
			// A failing checker stops the attempt; continueValidation returning false skips the
			// remaining checkers but lets the connection go on.
			if (!checkers[i].validate(this)) {
				showMessage(lang().getStringsText("error"), checkers[i].getMessage());
				return;
			}
			if (!checkers[i].continueValidation())
				break;
		}
		ConfigurationManager cm = Drarania.getConfigurationManager();
		ConfigurationPatch patch = cm.getConfigurationPatcher();
		// The template is processed on first use and reused afterwards; availability is checked
		// again because processing can fail.
		if (!patch.isPatchAvailable())
			patch.processTemplate();
		if (!patch.isPatchAvailable()) {
			// the template could not be read
			showMessage(lang().getStringsText("error"), lang().getStringsText("checker.noopenvpn.config"));
			return;
		}
		// Empty fields are refused only when the template asks for authentication.
		if (patch.isAuthenticationRequired() && (textUser.getText().isEmpty() || textPassword.getText().isEmpty())) {
			showMessage(lang().getStringsText("error.no.login.data.title"), lang().getStringsText("error.no.login.msg"));
			return;
		}
		// Ticked Remember saves both fields; unticked with anything saved removes both keys.
		// Either way the file is stored before openvpn starts.
		if (checkRemember.getSelection()) {
			cm.setConfUname(textUser.getText());
			cm.setConfPwd(textPassword.getText());
			cm.storeConfiguration();
		} else if (cm.getConfUname() != null || cm.getConfPwd() != null) {
			// not remembered any more: forget what was saved
			cm.getParametersTree().remove("sys.confUname");
			cm.getParametersTree().remove("sys.confPwd");
			cm.storeConfiguration();
		}

		List<String> command = new ArrayList<String>();
		command.add(cm.getOpenVPNDir());
		// trim keeps a leading space from producing an empty first argument when the string is
		// split on whitespace runs.
		command.addAll(Arrays.asList(patch.buildCommandLineParametersString().trim().split("\\s+")));
		// Each of ca, cert and key is passed only when the patch names a file for it; a null name
		// leaves that option out.
		String[][] spawned = { { "--ca", patch.getCAFileName() }, { "--cert", patch.getCertFileName() },
				{ "--key", patch.getKeyFileName() } };
		for (String[] option : spawned) {
			if (option[1] != null)
				Collections.addAll(command, option);
		}
		// The management interface listens on loopback at the configured port.
		// --management-query-passwords sends credential requests to it, and --management-hold
		// makes openvpn wait for "hold release", so the thread sees every event from the start.
		Collections.addAll(command, "--management", "127.0.0.1", String.valueOf(cm.getManagementPort()),
				"--management-query-passwords", "--management-hold",
				"--verb", String.valueOf(cm.getOpenVPNVerbosityLevel()),
				"--connect-retry", String.valueOf(cm.getConnectRetry()),
				"--connect-retry-max", String.valueOf(cm.getConnectRetryMax()));
		if (cm.getProxyMode().equals("custom")) {
			String host = cm.getProxyAddress();
			if (host.matches("^http[s]?://.*"))
				host = URI.create(host).getHost();
			Collections.addAll(command, "--http-proxy", host, cm.getProxyPort());
			// With file authentication, the pa.pwd path in the home folder follows as the proxy's
			// auth-file argument.
			if (cm.getProxyAuth().equals("file"))
				command.add(Drarania.getDraraniaHome() + System.getProperty("file.separator") + "pa.pwd");
		}
		// Prints the list's toString, bracketed and comma-separated, which the proxy test
		// searches.
		Drarania.getLogger().println("Starting " + command);

		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// stderr is merged into stdout, which goes to this program's console in debug mode and is
		// otherwise discarded.
		builder.redirectOutput(cm.isDebugOpenVPN() ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.DISCARD);
		try {
			// An IOException from start, such as a wrong openvpn path, leaves connection null, so
			// a later attempt is allowed.
			connection = new Connection(builder.start(), cm.getManagementPort(), textUser.getText(), textPassword.getText());
		} catch (IOException e) {
			showMessage(lang().getStringsText("error"), lang().getStringsText("checker.noopenvpn"));
			return;
		}
		// Copied and then cleared, so only this one run is quiet.
		connection.silent = recover;
		recover = false;
		// connection is already set here, so login is disabled and abort enabled, while the tray
		// disconnect waits for connected.
		showState("dialog.text.connecting", IMG_CONNECTING);
		connection.start();
	}

	/**
	 * Ends OpenVPN, if it runs, and returns to idle.
	 */
	public void abortConnection() {
		// Clearing connection and connected before end() makes the thread's later callbacks see
		// themselves as stale, so an abort shows no failure message.
		Connection aborted = connection;
		if (aborted == null)
			return;
		connection = null;
		connected = false;
		// Runs on the calling thread and can block it for up to five seconds plus a forced kill.
		aborted.end();
		showState("dialog.text.idle", IMG_DISCONNECTED);
	}

	// Shows the connection's state in the status line, the tray icon, the buttons and the tray menu.
	private void showState(String status, String icon) {
		labelStatus.setText(lang().getStringsText(status));
		Drarania.getTrayItem().setImage(Drarania.getResources().getImageResource(icon));
		buttonLogin.setEnabled(connection == null);
		buttonLogout.setEnabled(connection != null);
		Drarania.enableTrayItemMenu(lang().getTrayMenuText("connect"), connection == null);
		// Tray disconnect follows connected, whereas the abort button follows connection.
		Drarania.enableTrayItemMenu(lang().getTrayMenuText("disconnect"), connected);
	}

	private void showMessage(String title, String message) {
		Drarania.getLogger().println(title + ": " + message);
		MessageBox messageBox = new MessageBox(swtFrameShell, SWT.ICON_ERROR | SWT.OK);
		messageBox.setText(title);
		messageBox.setMessage(message);
		messageBox.open();
	}

	private void balloon(String message) {
		if (!notifications)
			return;
		ToolTip tip = new ToolTip(swtFrameShell, SWT.BALLOON | SWT.ICON_INFORMATION);
		tip.setText("drarania");
		tip.setMessage(message);
		// Attaching the balloon to the tray item makes it point at the tray icon; the wake test
		// compares this tooltip to tell whether a new balloon appeared.
		Drarania.getTrayItem().setToolTip(tip);
		tip.setVisible(true);
	}

	/**
	 * One run of OpenVPN, followed over its management interface from a
	 * thread of its own.
	 */
	private class Connection extends Thread {
		private Process process;
		private int port;
		private String user;
		private String password;
		/**
		 * Written by this thread once the socket opens and read by end() on the SWT thread; still
		 * null while the socket is pending.
		 */
		private volatile PrintWriter management;
		/**
		 * When set, reaching CONNECTED shows no balloon.
		 */
		boolean silent;
		/**
		 * Set when OpenVPN reports that verification failed; ended shows the authentication
		 * message instead of the generic failure.
		 */
		private boolean authFailed;

		Connection(Process process, int port, String user, String password) {
			super("openvpn management");
			this.process = process;
			this.port = port;
			this.user = user;
			this.password = password;
		}

		public void run() {
			// The socket closes when the read loop ends, whether by end of stream or by error.
			try (Socket socket = connectManagement()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				management = new PrintWriter(socket.getOutputStream(), true);
				// Turns on the real-time >STATE: lines that the loop watches for CONNECTED.
				management.println("state on");
				String line;
				// readLine returns null once OpenVPN closes the interface, which it does as it
				// exits.
				while ((line = in.readLine()) != null) {
					if (line.startsWith(">HOLD:"))
						management.println("hold release");
					else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
						management.println("username \"Auth\" " + quote(user));
						management.println("password \"Auth\" " + quote(password));
					} else if (line.startsWith(">PASSWORD:Verification Failed"))
						authFailed = true;
					else if (line.startsWith(">STATE:") && line.split(",")[1].equals("CONNECTED"))
						established();
				}
			} catch (IOException e) {
				// OpenVPN has ended
			}
			try {
				// Reaped before ended runs, so the process is gone by the time the display goes
				// back to idle.
				process.waitFor();
			} catch (InterruptedException e) {
				process.destroy();
			}
			ended();
		}

		/**
		 * Retries every 200 ms while openvpn is still starting and gives up only once the process
		 * has died. An interrupt becomes an IOException, so run still waits for the process and
		 * calls ended.
		 */
		private Socket connectManagement() throws IOException {
			while (true) {
				try {
					return new Socket("127.0.0.1", port);
				} catch (IOException e) {
					if (!process.isAlive())
						throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		}

		private String quote(String s) {
			// Example: a"b\c becomes "a\"b\\c", backslashes first so the added ones are not
			// doubled again.
			return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}

		private void established() {
			Drarania.display.asyncExec(new Runnable() {
				public void run() {
					// Returns when this run has been aborted or replaced.
					if (connection != Connection.this)
						return;
					connected = true;
					showState("dialog.text.connection.established", IMG_CONNECTED);
					if (!silent)
						balloon(lang().getStringsText("connection.established"));
				}
			});
		}

		private void ended() {
			Drarania.display.asyncExec(new Runnable() {
				public void run() {
					if (connection != Connection.this)
						return;
					// still current, so connected tells whether it got established
					boolean established = connected;
					connection = null;
					connected = false;
					showState("dialog.text.idle", IMG_DISCONNECTED);
					// Authentication failure wins over a plain failure; a run that was established
					// and later dropped shows no message.
					if (authFailed)
						showMessage(lang().getStringsText("error"), lang().getStringsText("error.auth.failed.msg"));
					else if (!established)
						showMessage(lang().getStringsText("error"), lang().getStringsText("connection.failed"));
				}
			});
		}

		// Asks OpenVPN to end, and ends it when it does not.
		void end() {
			// Asks over the management interface when it is open; before that, destroy is the only
			// way to stop the process.
			if (management != null)
				management.println("signal SIGTERM");
			else
				process.destroy();
			try {
				// Example: a process still running five seconds after the request is killed
				// forcibly and then reaped.
				if (!process.waitFor(5, TimeUnit.SECONDS)) {
					process.destroyForcibly();
					process.waitFor();
				}
			} catch (InterruptedException e) {
				process.destroyForcibly();
			}
		}
	}
}
