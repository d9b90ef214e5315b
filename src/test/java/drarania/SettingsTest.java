package drarania;

import static drarania.Gui.all;
import static drarania.Gui.find;
import static drarania.Gui.lang;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SettingsTest {

	@AfterAll
	static void stop() {
		Gui.stop();
	}

	// Opens an item of the main window's menu bar and returns the shell it shows.
	private static Shell openFromMenu(String key, String title) {
		Gui.select(Gui.menuItem(Drarania.getSwtFrame().swtFrameShell.getMenuBar(),
				Drarania.getResources().getLanguage().getMainMenuText(key)));
		return Gui.shell(title);
	}

	private static Shell openSettings() throws Exception {
		Gui.fresh("sys.configFile drarania.ovpn.template", "sys.updates disabled", "ui.startOpen false");
		Drarania.start();
		return openFromMenu("options.settings", lang("dialog.settings"));
	}

	private static void check(Shell shell, String key, boolean selected) {
		Button button = find(shell, Button.class, lang(key));
		button.setSelection(selected);
		Gui.select(button);
	}

	@Test
	void settingsSaveEachTab() throws Exception {
		Shell settings = openSettings();
		Gui.select(find(settings, Button.class, lang("dialog.settings.hideonstart")));
		check(settings, "dialog.updates.opt.disable", false);
		check(settings, "dialog.updates.opt.ask", true);
		check(settings, "dialog.proxy.opt.noproxy", false);
		check(settings, "dialog.proxy.opt.manual", true);
		List<Text> proxy = all(settings, Text.class);
		proxy.get(0).setText("http://proxy.example");
		proxy.get(1).setText("3128");
		Gui.click(settings, "OK");

		assertTrue(settings.isDisposed());
		String conf = Gui.conf();
		for (String line : new String[] { "ui.startOpen true", "sys.updates ask", "sys.proxy custom",
				"sys.proxy.address http://proxy.example", "sys.proxy.port 3128", "sys.proxy.auth none" })
			assertTrue(conf.contains(line + "\n"), line);
	}

	@Test
	void aBadProxyAddressAndMissingProxyCredentialsAreRefused() throws Exception {
		Shell settings = openSettings();
		check(settings, "dialog.proxy.opt.noproxy", false);
		check(settings, "dialog.proxy.opt.manual", true);
		List<Text> proxy = all(settings, Text.class);
		proxy.get(0).setText("proxy example");
		proxy.get(1).setText("3128");
		int messageBoxes = Gui.messageBoxes;
		Gui.closeMessageBox();
		Gui.click(settings, "OK");
		assertEquals(messageBoxes + 1, Gui.messageBoxes);

		proxy.get(0).setText("10.0.0.8");
		check(settings, "dialog.settings.proxy.auth", true);
		proxy.get(2).setText("user");
		Gui.closeMessageBox();
		Gui.click(settings, "OK");
		assertEquals(messageBoxes + 2, Gui.messageBoxes);
		assertFalse(settings.isDisposed());
		assertFalse(Gui.conf().contains("sys.proxy"));

		proxy.get(3).setText("secret");
		Gui.click(settings, lang("dialog.settings.apply"));
		assertTrue(Gui.conf().contains("sys.proxy.auth file\n"));
		assertEquals("user\nsecret\n", FileUtils.readFileToString(Gui.home("pa.pwd"), "UTF-8"));
	}

	@Test
	void aLanguagePackCanBeChosenAndTheTrayMenuFollowsIt() throws Exception {
		File pack = new File(Constant.DEFAULT_LANG_PACKS, "test-pack.xml");
		boolean madeFolder = pack.getParentFile().mkdirs();
		FileUtils.writeStringToFile(pack, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<lang name=\"deutsch\" nativename=\"Deutsch\" iso=\"de\">\n"
				+ "<author><name>T</name><nickname>t</nickname><email>t at example</email><date>2026-12-10</date><other>-</other></author>\n"
				+ "<messagemap>\n"
				+ "<traymenu><item id=\"connect\">Verbinden</item><item id=\"disconnect\">Trennen</item>"
				+ "<item id=\"showmainwindow\">Hauptfenster zeigen</item><item id=\"quit\">Beenden</item></traymenu>\n"
				+ "<mainmenu id=\"file\" trans=\"&amp;Datei\"><item id=\"hide\">Verbergen</item></mainmenu>\n"
				+ "<strings><item id=\"dialog.settings\">drarania: Einstellungen</item></strings>\n"
				+ "</messagemap>\n</lang>\n", "UTF-8");
		try {
			Shell settings = openSettings();
			Combo languages = find(settings, Combo.class, null);
			languages.select(languages.indexOf("Deutsch"));
			Gui.click(settings, "OK");
		} finally {
			FileUtils.deleteQuietly(madeFolder ? pack.getParentFile().getParentFile() : pack);
		}

		assertTrue(Gui.conf().contains("ui.language deutsch\n"));
		assertEquals("drarania: Einstellungen", lang("dialog.settings"));
		String[] tray = new String[4];
		for (int i = 0; i < 4; i++)
			tray[i] = Drarania.trayMenu.getItem(i).getText();
		assertArrayEquals(new String[] { "Verbinden", "Trennen", "Hauptfenster zeigen", "Beenden" }, tray);
		assertFalse(Drarania.trayMenu.getItem(1).getEnabled());
	}

	@Test
	void aLanguageThatWasNotLoadedFallsBackToEnglishAndAKeyNoLanguageHoldsStandsForItself() throws Exception {
		Gui.fresh("sys.configFile drarania.ovpn.template", "sys.updates disabled", "ui.language klingon");
		Drarania.start();
		assertTrue(find(Drarania.getOnDisplayShell(), Label.class, new drarania.util.lang.DefaultLanguage().getStringsText("dialog.welcome.text")) != null);
		assertEquals("no.such.key", lang("no.such.key"));
	}

	@Test
	void aboutShowsTheVersion() throws Exception {
		Gui.fresh("sys.configFile drarania.ovpn.template", "sys.updates disabled", "ui.startOpen false");
		Drarania.start();
		Shell about = openFromMenu("help.about", lang("dialog.about"));
		assertTrue(find(about, Label.class, "drarania 2.6.6") != null);
		Gui.click(about, lang("dialog.button.close"));
		assertTrue(about.isDisposed());
	}
}
