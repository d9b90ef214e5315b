/*
 * Builds the built-in English language pack entirely from string literals, with nothing loaded
 * from outside. The constructor sets the author and language metadata first. It then fills three
 * tables, for the main menu, the tray menu and general UI messages, attaches them to one
 * Messagemap and registers it with setMessagemap. Each table maps a dotted key to display text;
 * the keys are flat strings, so a dot implies no nesting.
 */
package drarania.util.lang;

import java.util.Hashtable;

/**
 * Subclass of Language whose only work happens in its constructor; it adds no fields or methods of
 * its own.
 */
public class DefaultLanguage extends Language {
	/**
	 * Calls each setter once in a fixed order: metadata first, then the message map, which is
	 * installed only after all three tables are filled and attached.
	 */
	public DefaultLanguage() { 
				
		// The Author details are set field by field on a fresh object, which is then handed over
		// as a whole through setAuthor.
		Author auth = new Author();
		auth.setDate("2009-06-19");
		auth.setNickName("sample nick");
		auth.setEmail("translator at example dotty com");
		auth.setName("Translator");
		setAuthor(auth);
		// The language id "default", the native name and the ISO code "en" are set separately, so
		// changing one leaves the others as they are.
		setLangId("default");
		setNativeName("English");
		setIso("en");
		
		Messagemap mmap = new Messagemap();
		
		// Hashtable throws NullPointerException on a null key or value, so every entry must be a
		// non-null literal. Submenu keys share their menu's prefix; for example, file.hide and
		// file.quit sit under file.
		Hashtable<String,String> mainMenu = new Hashtable<String, String>();
		mainMenu.put("file", "&File");
		// The ampersand and the tab-separated shortcut such as Ctrl+H are part of the stored text
		// itself, so a translation of these entries should keep them in the same form.
		mainMenu.put("file.hide", "&Hide\tCtrl+H");
		mainMenu.put("file.quit", "Quit\tAlt+F4");			
		mainMenu.put("options", "&Options");
		mainMenu.put("options.settings", "&Settings");			
		mainMenu.put("options.details", "&Details");						
		mainMenu.put("help", "&Help");	
		mainMenu.put("help.about", "&About");			
		mmap.mainMenu = mainMenu;
				
		// Tray menu keys carry no prefix; the table is flat, and lookups must use these exact
		// names, such as showmainwindow.
		Hashtable<String,String> trayMenu = new Hashtable<String,String>();
		trayMenu.put("quit", "Quit");
		trayMenu.put("details", "Details");
		trayMenu.put("showmainwindow", "Show main window");
		trayMenu.put("disconnect", "Disconnect");
		trayMenu.put("connect", "Connect");		
					
		mmap.trayMenu = trayMenu;
		
		// Every general message goes into this one table. A put with an existing key replaces the
		// earlier text without warning, so each key appears only once here. Keys must match the
		// lookups exactly, odd spellings included.
		Hashtable<String,String> lmap = new Hashtable<String,String>();
		lmap.put("disconnected.exitmessage", "Exit drarania?");
		// An embedded \n starts a new line within the message, which lets long prompts span
		// several lines.
		lmap.put("connected.exitmessage", "Closing the client will disable Drarania protection.\nDo you want to continue?");
		lmap.put("interrupt.connection", "Interrupt connection?");
		lmap.put("warning", "Warning");
		lmap.put("connection.established", "Drarania Enabled");
		lmap.put("connection.failed", "Could not establish connection");
		lmap.put("unconnected", "You are not connected now.");
		lmap.put("connected", "Connected");
		lmap.put("error", "Error");
		lmap.put("disconnected", "Disconnected");
		lmap.put("connection.status", "Status");
		lmap.put("limited.access", "Limited access");
		lmap.put("connection.info", "Limited access");
		lmap.put("ext.ip", "Client external IP");
		lmap.put("int.ip", "Client internal IP");
		lmap.put("connection.time", "Duration");
		lmap.put("server.ip", "Server IP");
		lmap.put("connection.activity", "Activity");
		lmap.put("detecting.inprogress", "Detecting...");
		lmap.put("updating.inprogress", "Updating in progress...");
		lmap.put("client.real.ip", "Your real IP");
		lmap.put("client.faked.ip", "Your faked IP");
		lmap.put("client.ip", "Your IP");
		lmap.put("country", "Country");
		lmap.put("detecting.real.ip", "Detecting your real IP...");
		lmap.put("detecting.faked.ip", "Detecting your faked IP...");
		lmap.put("error.no.login.msg", "Neither user name nor password were provided.\nPlease enter your user name and password in order to continue");
		lmap.put("warning.unable.dtect.ip.msg", "Try to connect anyway?");
		lmap.put("error.no.login.data.title", "Error: missing login data");
		lmap.put("warning.unable.dtect.ip.title", "Warning: Your IP not detected.");
		lmap.put("error.unable.dtect.ip", "Unable to detect IP. Check your connection");
		lmap.put("checker.noopenvpn", "drarania requires OpenVPN.\nPlease download at address shown below it and install\nhttp://openvpn.net/download.html");
		lmap.put("checker.noopenvpn.config", "Can't find configuration file for OpenVPN\nPlease check drarania settings.");
		lmap.put("dialog.about", "drarania: About");
		lmap.put("dialog.settings", "drarania: Settings");		
		lmap.put("dialog.welcome.text", "drarania allows you to explore the Internet freely without\nrestrictions while simultaneously securing your Internet\nconnection.");
		lmap.put("dialog.welcome.login", "Login");
		lmap.put("dialog.welcome.getaccount", "Create a Free Account");
		lmap.put("dialog.register.text", "To create your free drarania account we need your email address and a password of your choosing.");
		lmap.put("dialog.register.email", "Email address");
		lmap.put("dialog.register.pass", "Password");
		lmap.put("dialog.register.confirm", "Confirm Password");
		lmap.put("dialog.button.next", "Next");
		lmap.put("dialog.button.back", "Back");
		lmap.put("dialog.tos.text", "Please read our Terms of Service and indicate your acceptance or rejection of them.");
		lmap.put("dialog.button.accept", "Accept");
		lmap.put("dialog.button.reject", "Reject");
		lmap.put("dialog.captcha.text", "Please type the characters in the image and click next.");
		lmap.put("dialog.captcha.label", "Type the characters above");
		lmap.put("dialog.button.renew", "Get Different Image");		
		lmap.put("dialog.check.remember", "Remember this username and password");
		lmap.put("dialog.button.hide", "Hide");
		lmap.put("dialog.button.abort", "Logout");
		lmap.put("dialog.button.close", "Close");
		lmap.put("dialog.text.connection.established", "Drarania Enabled");
		lmap.put("dialog.text.connecting", "Securing Your Connection");
		lmap.put("dialog.text.invalidemail", "Sorry, but email address you provided is not valid. Please, enter a valid one.");
		lmap.put("dialog.text.userexists", "Sorry, but user name you provided is registered already");
		lmap.put("dialog.text.invalidcaptcha", "Sorry, invalid captcha code. Please, retry.");
		lmap.put("dialog.text.invalidsid", "Invalid or missing session key. Please, try again.");
		// The escaped \' is the same character as a plain single quote inside a Java string.
		lmap.put("dialog.congrats.text", "Congratulations! Your account has been created. You should receive an email from drarania soon. Follow the instructions in the email to verify your email address and then click \'Next\'");
		lmap.put("dialog.text.idle", "Drarania Disabled");
		lmap.put("dialog.text.auth", "Connecting to Drarania");
		lmap.put("error.user.not.active.title", "Inactive user profile");
		lmap.put("error.user.not.active.msg", "Your username either does not exist or is not yet active.\nPlease click the activation link sent to the email address you provided during registration.\nWould you like Drarania to send you a new activation link email?");
		// Joining two literals with + forms a constant expression, so the stored value is one
		// string with no separator added; the trailing space inside the first literal keeps the
		// words apart.
		lmap.put("error.auth.failed.msg", "Authentication failed. Incorrect username/password " +
		"or your subscription has expired.");
		
		lmap.put("dialog.settings.browse", "Browse");
		lmap.put("dialog.settings.cfggile", "OpenVPN configuration file");
		lmap.put("dialog.settings.exitwarn","Warn on exit");
		lmap.put("dialog.settings.traynotify","Show tray notifications");
		lmap.put("dialog.settings.hideonstart","Hide main window on startup");
		lmap.put("dialog.settings.lang","UI language");
		lmap.put("dialog.settings.cancel","Cancel");
		lmap.put("dialog.settings.apply","Apply");
		
		// As above, the space at the end of the first piece is the only gap between "Drarania,"
		// and "would".
		lmap.put("dialog.updates.prompt","There are new updates available for Drarania, " +
				"would you like download and install them now?");
		lmap.put("dialog.updates.title","Drarania update");
		
		lmap.put("dialog.settings.tab.general","General");
		lmap.put("dialog.settings.tab.updates","Updates");
		lmap.put("dialog.updates.opt.auto","Automatically update Drarania without asking");
		lmap.put("dialog.updates.opt.ask","Download Drarania updates but ask before installing");
		lmap.put("dialog.updates.opt.disable","Do not update Drarania (not recommended)");
		
		lmap.put("dialog.settings.tab.proxy","Proxies");	
		
		// The three pieces join into one message; the \n at the end of the first two pieces
		// supplies the line breaks, and no extra space is inserted between them.
		lmap.put("dialog.diagnostic.text","Drarania has encountered a problem while running or attempting to establish secure connection.\n" +
				"Diagnostic dump has been created. Please, copy the report below paste and email it to support@vendor.example.\n" +
				"Sorry for inconvenience.");
		lmap.put("dialog.diagnostic.dismiss", "Dismiss");
		lmap.put("dialog.diagnostic.dontshowagain", "Do not show this screen again");
		lmap.put("msg.invalidproxy","Invalid proxy address or port.");
		lmap.put("msg.missingproxycreds","Missing proxy credentials. No username and/or password provided");
		lmap.put("dialog.settings.proxy.address","HTTP Proxy:");
		lmap.put("dialog.settings.proxy.port","Port:");
		lmap.put("dialog.settings.proxy.user","User name:");
		lmap.put("dialog.settings.proxy.password","Password:");
		lmap.put("dialog.settings.proxy.auth","Use authorization:");
		lmap.put("dialog.proxy.opt.noproxy","No proxy");
		lmap.put("dialog.proxy.opt.auto","Autodetect proxy settings");
		lmap.put("dialog.proxy.opt.manual","Manual proxy configuration");			
		
		// The fields of mmap are assigned directly, so all three tables must be filled and
		// attached before setMessagemap is called below.
		mmap.strings = lmap;		

		// Installed last, after every table is attached, so the map handed over already holds all
		// entries.
		setMessagemap(mmap);
		
	}

}
