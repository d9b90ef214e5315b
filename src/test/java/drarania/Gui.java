package drarania;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Starts the program as main does and drives its widgets, under Xvfb.
 */
class Gui {

	/**
	 * Matches getDraraniaHome on Linux and macOS.
	 */
	static final File HOME = new File(System.getenv("HOME"), Constant.DRARANIA_HOME);

	// message boxes closed by closeMessageBox()
	static int messageBoxes;

	// Ends the last start and leaves a fresh ~/.drarania holding these drarania.conf lines.
	static void fresh(String... conf) throws IOException {
		stop();
		FileUtils.deleteQuietly(HOME);
		HOME.mkdirs();
		// Without lines no drarania.conf exists, so start takes the first-run path.
		if (conf.length > 0)
			FileUtils.writeLines(new File(HOME, Constant.DEFAULT_CONFIG_FILE), Arrays.asList(conf));
	}

	// Ends what the last Drarania.start() opened.
	static void stop() {
		// Skipped before the first start and when already stopped; the connection ends before its
		// shells go.
		if (Drarania.isSwtFrameInitialized() && !Drarania.getTrayItem().isDisposed()) {
			Drarania.getSwtFrame().abortConnection();
			for (Shell shell : Drarania.display.getShells())
				shell.dispose();
			Drarania.getTrayItem().dispose();
		}
	}

	static String conf() throws IOException {
		return FileUtils.readFileToString(home(Constant.DEFAULT_CONFIG_FILE), "UTF-8");
	}

	static File home(String name) {
		return new File(HOME, name);
	}

	/**
	 * Pumps the UI queue itself, since the connection's asyncExec updates run only when
	 * dispatched; fails after 60 s.
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			if (!Drarania.display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					fail(e);
				}
			}
		}
	}

	// Closes the next message box with Escape once it is open.
	static void closeMessageBox() {
		// The timer fires inside the message box's own event loop; a MessageBox.open frame on the
		// stack shows the box is open. Until then it re-arms every 300 ms.
		Drarania.display.timerExec(300, new Runnable() {
			public void run() {
				for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
					if (frame.getClassName().equals(MessageBox.class.getName()) && frame.getMethodName().equals("open")) {
						messageBoxes++;
						for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
							Event key = new Event();
							key.type = type;
							key.keyCode = SWT.ESC;
							// Posted as real key events, so a display server is needed.
							Drarania.display.post(key);
						}
						return;
					}
				}
				Drarania.display.timerExec(300, this);
			}
		});
	}

	// Sends what stdout, and so the program's log, gets into the buffer too.
	static ByteArrayOutputStream captureLog() {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Drarania.getLogger returns System.out at each call, so later log lines reach the buffer;
		// each call adds another layer.
		System.setOut(new PrintStream(new TeeOutputStream(System.out, log), true));
		return log;
	}

	static Shell shell(String title) {
		for (Shell shell : Drarania.display.getShells()) {
			if (shell.getText().equals(title) && shell.isVisible())
				return shell;
		}
		return null;
	}

	// The first control of that type showing that text (any, when text is null) under parent.
	static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (T control : all(parent, type)) {
			if (text == null || text.equals(text(control)))
				return control;
		}
		return null;
	}

	static <T extends Control> List<T> all(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(all((Composite) child, type));
		}
		return found;
	}

	static String text(Control control) {
		if (control instanceof Button)
			return ((Button) control).getText();
		if (control instanceof Label)
			return ((Label) control).getText();
		return control instanceof Text ? ((Text) control).getText() : null;
	}

	static MenuItem menuItem(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equals(text))
				return item;
			// Looks into cascade menus too.
			MenuItem found = item.getMenu() == null ? null : menuItem(item.getMenu(), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static void select(Widget widget) {
		// Fires the listeners directly, even on a disabled widget, so tests check getEnabled
		// themselves.
		widget.notifyListeners(SWT.Selection, new Event());
	}

	static void click(Composite parent, String button) {
		select(find(parent, Button.class, button));
	}

	static String lang(String key) {
		return Drarania.getResources().getLanguage().getStringsText(key);
	}
}
