/*
 * Boots the tray application and keeps it alive. start() makes the home folder, loads the
 * configuration (writing defaults on first run) and builds the resources and the template patcher.
 * It then builds the main window, the tray icon and its menu, starts the wake watch and the
 * optional update thread, and opens the first screen. main then runs the SWT loop until the tray
 * icon is disposed. The fields are static and reached by the rest of the program through the
 * getters, so start() must run before any of them is read. A Throwable escaping the loop is
 * written as a crash dump that a later start can offer to show.
 */
package drarania;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;

import drarania.config.ConfigurationManager;
import drarania.config.ConfigurationPatch;
import drarania.util.StateListener;

/**
 * Starts drarania: its configuration, resources, main window, tray icon and
 * first screen, then runs the event loop.
 */
public class Drarania extends Constant {

	/**
	 * The SWT display every widget here is built on; the connection thread posts its display
	 * updates onto it through asyncExec.
	 */
	public static Display display;

	// false when the user declined the update offered by UpdateThread
	static boolean downloadUpdate = true;

	/**
	 * Items are added as connect, disconnect, show main window, quit; rebuildTrayMenu reads items
	 * 1 and 2 by that position.
	 */
	static Menu trayMenu;

	/**
	 * Created at class load; buildTrayMenu is an instance method, so start() calls it through this
	 * object.
	 */
	private static Drarania instance = new Drarania();
	private static ConfigurationManager configurationManager;
	private static ResourceManager resources;
	private static SwtFrame swtFrame;
	private static TrayItem trayItem;
	private static Shell onDisplayShell;

	// the wake watch looks at the clock this often; a longer gap means the machine slept
	private static final long WAKE_TICK = 5000;
	/**
	 * Example: a 5000 ms sleep after which 40000 ms have passed exceeds 30000 and fires the
	 * listener, while ordinary scheduling delays of a few hundred milliseconds stay far below it.
	 */
	private static final long WAKE_GAP = 30000;

	public static void main(String[] args) {
		start();
		try {
			// The tray icon, not the main window, bounds this loop, because closing the window
			// only hides it.
			while (!trayItem.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Throwable t) {
			// The dump lands in the home folder, where the next start() looks for it.
			writeDiagnosticDump(t);
			System.exit(1);
		}
		display.dispose();
	}

	// Everything main does before its event loop.
	static void start() {
		display = Display.getDefault();
		// Makes the home folder and its updates folder in one call, so files written later under
		// home have a parent.
		new File(getDraraniaHome() + System.getProperty("file.separator") + UPDATES_DIR).mkdirs();

		configurationManager = new ConfigurationManager(getDraraniaHome() + System.getProperty("file.separator") + DEFAULT_CONFIG_FILE);
		configurationManager.loadConfiguration();
		// With no stored configuration, defaults are written and then read back, so the getters
		// below see what a later start would see.
		if (!configurationManager.isInitialized()) {
			configurationManager.setConfigFile(DEFAULT_OPENVPN_CFG_TEMPLATE);
			configurationManager.setOpenVPNDir(configurationManager.guessOpenVPNDir());
			configurationManager.storeConfiguration();
			configurationManager.loadConfiguration();
		}
		resources = new ResourceManager(configurationManager.getLanguage());

		// A template that is not an existing path as given is looked up in the home folder
		// instead, which is where the tests copy it.
		String template = configurationManager.getConfigFile();
		if (template != null && !new File(template).exists())
			template = getDraraniaHome() + System.getProperty("file.separator") + template;
		configurationManager.setConfigurationPatcher(new ConfigurationPatch(template));

		// The window needs the configuration and resources made above, and the tray menu below is
		// parented on its shell, so this order is required.
		swtFrame = new SwtFrame();

		trayItem = new TrayItem(display.getSystemTray(), SWT.NONE);
		trayItem.setImage(resources.getImageResource(IMG_DISCONNECTED));
		trayItem.setToolTipText("drarania");
		// Reads the static trayMenu when the event fires, so after rebuildTrayMenu the new menu is
		// the one shown.
		trayItem.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event e) {
				trayMenu.setVisible(true);
			}
		});
		// Disconnect starts disabled and show main window enabled, matching an idle connection and
		// a window not yet shown.
		instance.buildTrayMenu(false, true);

		watchWake(new WakeListener());
		if (!configurationManager.getUpdatesMode().equals("disabled"))
			new UpdateThread("updates").start();

		File dump = new File(getDraraniaHome() + System.getProperty("file.separator") + CRASH_STACKTRACE);
		// A crash dump takes precedence over the welcome screen; deleting it once the diagnostics
		// frame exists means it is offered a single time.
		if (dump.exists() && configurationManager.getShowDiagnosticDump()) {
			SwtDiagnosticsFrame diagnosticsFrame = new SwtDiagnosticsFrame();
			dump.delete();
			diagnosticsFrame.show();
		} else if (configurationManager.isStartOpen()) {
			SwtWelcomeScreen welcomeScreen = new SwtWelcomeScreen();
			welcomeScreen.show();
		}
	}

	private static void writeDiagnosticDump(Throwable t) {
		try {
			// Replaces any earlier dump; an IOException here goes only to stderr, since the caller
			// exits right after.
			PrintWriter writer = new PrintWriter(new FileWriter(getDraraniaHome() + System.getProperty("file.separator") + CRASH_STACKTRACE));
			t.printStackTrace(writer);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Calls the listener when the clock jumps far past the watch's own sleep.
	private static void watchWake(final StateListener listener) {
		// A daemon thread, so it never keeps the JVM running once the UI has ended.
		Thread watch = new Thread("wake watch") {
			public void run() {
				long last = System.currentTimeMillis();
				while (true) {
					try {
						Thread.sleep(WAKE_TICK);
					} catch (InterruptedException e) {
						return;
					}
					long now = System.currentTimeMillis();
					// The listener runs on this watch thread, not on the SWT thread.
					if (now - last > WAKE_GAP)
						listener.handleEvent();
					// Updated on every tick, so one long sleep fires the listener once.
					last = now;
				}
			}
		};
		watch.setDaemon(true);
		watch.start();
	}

	public void rebuildTrayMenu() {
		// Carries the enabled state of disconnect and show main window across the rebuild; connect
		// comes back enabled.
		boolean disconnect = trayMenu.getItem(1).getEnabled();
		boolean showMainWindow = trayMenu.getItem(2).getEnabled();
		trayMenu.dispose();
		buildTrayMenu(disconnect, showMainWindow);
	}

	private void buildTrayMenu(boolean disconnect, boolean showMainWindow) {
		trayMenu = new Menu(swtFrame.swtFrameShell, SWT.POP_UP);
		addTrayMenuItem("connect", new Listener() {
			public void handleEvent(Event e) {
				swtFrame.doConnect();
			}
		});
		addTrayMenuItem("disconnect", new Listener() {
			public void handleEvent(Event e) {
				swtFrame.abortConnection();
			}
		}).setEnabled(disconnect);
		addTrayMenuItem("showmainwindow", new Listener() {
			public void handleEvent(Event e) {
				swtFrame.setVisible(true);
				swtFrame.swtFrameShell.setMinimized(false);
				swtFrame.swtFrameShell.forceActive();
			}
		}).setEnabled(showMainWindow);
		addTrayMenuItem("quit", new Listener() {
			public void handleEvent(Event e) {
				quit();
			}
		});
	}

	/**
	 * enableTrayItemMenu later finds items by this same translated text, so both must use
	 * getTrayMenuText.
	 */
	private static MenuItem addTrayMenuItem(String key, Listener listener) {
		MenuItem item = new MenuItem(trayMenu, SWT.PUSH);
		item.setText(resources.getLanguage().getTrayMenuText(key));
		item.addListener(SWT.Selection, listener);
		return item;
	}

	// Quits as the welcome screen's Quit does.
	static void quit() {
		// False means the user chose to stay, and nothing is disposed.
		if (!swtFrame.exitFrame(true))
			return;
		swtFrame.swtFrameShell.dispose();
		trayItem.dispose();
		System.exit(0);
	}

	/**
	 * Matches items by their displayed text; the null check covers calls made before buildTrayMenu
	 * has run.
	 */
	public static void enableTrayItemMenu(String text, boolean enabled) {
		if (trayMenu == null)
			return;
		for (MenuItem item : trayMenu.getItems()) {
			if (item.getText().equals(text))
				item.setEnabled(enabled);
		}
	}

	public static Drarania getInstance() {
		return instance;
	}

	public static ConfigurationManager getConfigurationManager() {
		return configurationManager;
	}

	public static ResourceManager getResources() {
		return resources;
	}

	public static PrintStream getLogger() {
		return System.out;
	}

	public static String getVersion() {
		return Version;
	}

	public static SwtFrame getSwtFrame() {
		return swtFrame;
	}

	public static boolean isSwtFrameInitialized() {
		return swtFrame != null;
	}

	public static TrayItem getTrayItem() {
		return trayItem;
	}

	public static boolean isAliveConnection() {
		return swtFrame != null && swtFrame.connected;
	}

	// The shell on display, or the main window's when that one is gone.
	public static Shell getOnDisplayShell() {
		if (onDisplayShell == null || onDisplayShell.isDisposed())
			return swtFrame.swtFrameShell;
		return onDisplayShell;
	}

	public static void setOnDisplayShell(Shell shell) {
		onDisplayShell = shell;
	}

	public static String getTempFileLocation(int env) {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Any os.name other than exactly these two falls through to Windows.
	 */
	public static int getEnv()
	{
		if (System.getProperty("os.name").equals("Mac OS X"))
		{
			return Constant.MACOS;
		} else if (System.getProperty("os.name").equals("Linux"))
		{
			return Constant.UNIX;
		} else
		{
			return Constant.WINDOWS;
		}
	}

	/**
	 * Example: on Linux with HOME set to /home/u this gives /home/u, the file separator, then
	 * DRARANIA_HOME.
	 */
	public static String getDraraniaHome()
	{
		switch (getEnv())
		{
		case Constant.WINDOWS:
			return System.getenv("APPDATA") + System.getProperty("file.separator") + Constant.DRARANIA_HOME;
		case Constant.UNIX:
		case Constant.MACOS:
			return System.getenv("HOME") + System.getProperty("file.separator") + Constant.DRARANIA_HOME;
		default:
			return null;
		}
	}
}
