package drarania;

import static drarania.Gui.find;
import static drarania.Gui.lang;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class StartTest {

	@AfterAll
	static void stop() {
		Gui.stop();
	}

	@Test
	void theFirstStartWritesTheDefaultConfigurationAndLoginShowsTheMainWindow() throws Exception {
		Gui.fresh();
		Drarania.start();

		Process which = new ProcessBuilder("which", "openvpn").start();
		String openvpn = new String(which.getInputStream().readAllBytes()).trim();
		assertEquals("sys.configFile drarania.ovpn.template\nsys.openVPNDir " + openvpn + "\n", Gui.conf());
		Shell welcome = Drarania.getOnDisplayShell();
		assertTrue(welcome.isVisible());
		assertTrue(find(welcome, Label.class, lang("dialog.welcome.text")) != null);
		assertFalse(Drarania.getSwtFrame().isVisible());

		Gui.click(welcome, lang("dialog.welcome.login"));
		assertTrue(welcome.isDisposed());
		assertTrue(Drarania.getSwtFrame().isVisible());
		assertFalse(Gui.menuItem(Drarania.trayMenu, Drarania.getResources().getLanguage().getTrayMenuText("showmainwindow")).getEnabled());
	}

	@Test
	void aCrashDumpIsShownOnceAndDoNotShowAgainIsSaved() throws IOException {
		Gui.fresh("sys.configFile drarania.ovpn.template");
		FileUtils.writeStringToFile(Gui.home(Constant.CRASH_STACKTRACE), "java.lang.IllegalStateException: boom\n", "UTF-8");
		Drarania.start();

		Shell diagnostics = Drarania.getOnDisplayShell();
		assertEquals("java.lang.IllegalStateException: boom\n", find(diagnostics, Text.class, null).getText());
		assertFalse(Gui.home(Constant.CRASH_STACKTRACE).exists());
		Button dontShowAgain = find(diagnostics, Button.class, lang("dialog.diagnostic.dontshowagain"));
		dontShowAgain.setSelection(true);
		Gui.select(dontShowAgain);
		assertTrue(Gui.conf().contains("sys.showDiagnosticDump false\n"));
		Gui.click(diagnostics, lang("dialog.diagnostic.dismiss"));
		assertTrue(diagnostics.isDisposed());
		assertTrue(find(Drarania.getOnDisplayShell(), Label.class, lang("dialog.welcome.text")) != null);

		// the next crash is not shown
		FileUtils.writeStringToFile(Gui.home(Constant.CRASH_STACKTRACE), "java.lang.IllegalStateException: again\n", "UTF-8");
		Gui.stop();
		Drarania.start();
		assertTrue(find(Drarania.getOnDisplayShell(), Label.class, lang("dialog.welcome.text")) != null);
	}
}
