/*
 * Builds a preferences window with three tabs (general, updates, proxy), fills it from the
 * configuration manager and writes changed settings back. The constructor copies three flags into
 * fields, then createSShell builds the shell and calls createFolder, which builds each tab's
 * composite and group. Widget listeners keep the three boolean fields in step with their
 * checkboxes and enable the Apply button. OK and Apply run the same proxy validation before
 * setConfiguration pushes every widget value to the configuration manager, updates the language
 * and tray menu, writes or deletes the credentials file and stores the configuration.
 */
package drarania.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import drarania.Constant;
import drarania.Drarania;
import drarania.util.lang.Language;

public class SwtPrefsDialog extends Constant{

	/**
	 * Top-level window of the dialog, created by createSShell during construction; disposing it
	 * through OK or Cancel also disposes every widget field below.
	 */
	private Shell sShell = null; 
	
	private TabFolder folder= null;
	private Composite compositeGeneral=null;
	private Composite compositeUpdates=null;
	private Composite compositeProxy=null;
	private Button okButton = null;
	private Button cancelButton = null;
	/**
	 * Starts disabled; edit listeners enable it and a successful Apply disables it again. It is
	 * created after the tab folder, so it is still null while the tabs are being built.
	 */
	private Button applyButton = null;
	
	private Group generalGroup = null;
	private Button hideOnStartCheckBox = null;
	private Button notifyCheckBox = null;
	private Button warnOnExitCheckBox = null;
	
	private Label languageLabel = null;
	private Combo languageCombo = null;
	
	private Group updatesGroup = null;
	private Button autoUpdateRadio = null;
	private Button askUpdateRadio = null;
	private Button disableUpdateRadio = null;
	
	/**
	 * Mirror the three general checkboxes; these initial values stay in effect when the
	 * configuration manager is not initialized, and setConfiguration saves them as they stand.
	 */
	private boolean hideMainWindow=false;
	private boolean warnOnExit=true;
	private boolean showNotifications=true;
	
	private Group proxyGroup=null;
	private Button noProxyRadio=null;
	private Button autoProxyRadio=null;
	private Button manualProxyRadio=null;
	private Label proxyAddressLabel=null;
	private Text proxyAddressText=null;
	private Label proxyPortLabel=null;
	private Text proxyPortText=null;
	private Button authCheckBox=null;
	private Label proxyUserLabel=null;
	private Text proxyUserText=null;
	private Label proxyPasswordLabel=null;
	private Text proxyPasswordText=null;

	
	/**
	 * Returns the shell of this dialog.
	 */
	public Shell getContainedShell() {
		return sShell;
	}
	
	/**
	 * This method initializes this Shell
	 */
	private void createSShell() {
		// SWT.TITLE gives a title bar without a close box, so the window closes only through OK or
		// Cancel.
		sShell = new Shell(SWT.TITLE);
		sShell.setSize(new Point(474, 430));
		sShell.setImage(Drarania.getResources().getImageResource("main16x16"));
		sShell.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings"));
		// With no layout, every child is placed by its setBounds call; the folder ends at y=354
		// and the buttons start at y=360, so resizing one means moving the other.
		sShell.setLayout(null);
		// The folder is built before the three buttons, which is why the text-field modify
		// listeners check applyButton for null.
		createFolder();
		okButton = new Button(sShell, SWT.NONE);
		okButton.setBounds(new Rectangle(100, 360, 114, 30));
		okButton.setText("OK");
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A manual proxy must pass validateProxyAddress; on failure the warning is shown
				// and the dialog stays open with nothing saved.
				if (manualProxyRadio.getSelection() && !validateProxyAddress())
				{
					MessageBox messageBox = new MessageBox(sShell,
							SWT.ICON_WARNING | SWT.OK);
					messageBox.setText("Warning");
					messageBox.setMessage(Drarania.getResources().getLanguage().getStringsText("msg.invalidproxy"));
					messageBox.open();
		
					return;
				}
				// Runs whenever the box is ticked, even under another proxy mode, because
				// disabling the checkbox keeps its selection; both user and password must be
				// non-empty.
				if (authCheckBox.getSelection() && (proxyUserText.getText().isEmpty() || proxyPasswordText.getText().isEmpty()))
				{
					MessageBox messageBox = new MessageBox(sShell,
							SWT.ICON_WARNING | SWT.OK);
					messageBox.setText("Warning");
					messageBox.setMessage(Drarania.getResources().getLanguage().getStringsText("msg.missingproxycreds"));
					messageBox.open();
		
					return;
				}
					
				// Settings are read from the widgets before dispose, since the widgets cannot be
				// read once the shell is gone.
				setConfiguration();
				sShell.dispose();
			}
		});
		cancelButton = new Button(sShell, SWT.NONE);
		cancelButton.setBounds(new Rectangle(222, 360, 114, 30));
		cancelButton.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closes without saving; anything already saved with Apply stays saved.
				sShell.dispose();
			}
		});
		applyButton = new Button(sShell, SWT.NONE);
		applyButton.setBounds(new Rectangle(342, 360, 114, 30));
		applyButton.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.apply"));
		applyButton.setEnabled(false);
		applyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (manualProxyRadio.getSelection() && !validateProxyAddress())
				{
					MessageBox messageBox = new MessageBox(sShell,
							SWT.ICON_WARNING | SWT.OK);
					messageBox.setText("Warning");
					messageBox.setMessage(Drarania.getResources().getLanguage().getStringsText("msg.invalidproxy"));
					messageBox.open();
		
					return;
				}
				if (authCheckBox.getSelection() && (proxyUserText.getText().isEmpty() || proxyPasswordText.getText().isEmpty()))
				{
					MessageBox messageBox = new MessageBox(sShell,
							SWT.ICON_WARNING | SWT.OK);
					messageBox.setText("Warning");
					messageBox.setMessage(Drarania.getResources().getLanguage().getStringsText("msg.missingproxycreds"));
					messageBox.open();
		
					return;
				}
				setConfiguration();
				// After a save there are no pending edits, so Apply is greyed until the next
				// change.
				applyButton.setEnabled(false);
			}
		});

	}

	/**
	 * This method initializes folder	
	 *
	 */
	private void createFolder() {
		folder = new TabFolder(sShell, SWT.NONE);
		createCompositeGeneral();
		createCompositeUpdates();
		createCompositeProxy();
		// The tabs are attached after all three composites exist, because setControl needs a built
		// control; tab order follows creation order here.
		folder.setBounds(new Rectangle(5, 2, 455, 352));
		TabItem generalTab = new TabItem(folder, SWT.NONE);
		generalTab.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.tab.general") );
		generalTab.setControl(compositeGeneral);
		TabItem updatesTab = new TabItem(folder, SWT.NONE);
		updatesTab.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.tab.updates"));
		updatesTab.setControl(compositeUpdates);
		TabItem proxyTab = new TabItem(folder, SWT.NONE);
		proxyTab.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.tab.proxy"));
		proxyTab.setControl(compositeProxy);
	} 

	/**
	 * This method initializes the composite
	 */
	private void createCompositeGeneral() {
		compositeGeneral = new Composite(folder, SWT.NONE);
		compositeGeneral.setLayout(null);
		createGeneralGroup();
		languageLabel = new Label(compositeGeneral, SWT.NONE);
		languageLabel.setBounds(new Rectangle(13, 147, 424, 24));
		languageLabel.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.lang")+":");
		createCombo();
		
	}
	/**
	 * This method initializes the composite with proxy details
	 */
	private void createCompositeProxy() {
		compositeProxy = new Composite(folder, SWT.NONE);
		compositeProxy.setLayout(null);
		createProxyGroup();
		proxyAddressLabel = new Label(compositeProxy, SWT.NONE);
		proxyAddressLabel.setBounds(new Rectangle(20, 153, 122, 22));
		proxyAddressLabel.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.proxy.address"));
		proxyAddressText = new Text(compositeProxy, SWT.BORDER);
		proxyAddressText.setBounds(new Rectangle(147, 153, 144, 22));
		proxyAddressText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Needed because createCompositeProxy calls setText on these fields while loading
				// a custom proxy, which fires this listener before applyButton is created.
				if (applyButton!=null){
					applyButton.setEnabled(true);
				}
			}

		});
		proxyPortLabel = new Label(compositeProxy, SWT.NONE);
		proxyPortLabel.setBounds(new Rectangle(312, 153, 45, 22));
		proxyPortLabel.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.proxy.port"));
		proxyPortText = new Text(compositeProxy, SWT.BORDER);
		proxyPortText.setBounds(new Rectangle(361, 153, 67, 22));
		// only digits and dots may be typed into the port field
		proxyPortText.addListener(SWT.Verify, new Listener() { 
			  public void handleEvent(Event e) { 
			  // e.text holds only the text being inserted, so a deletion (empty text) passes and a
			  // paste is checked as a whole: pasting "80a" is rejected entirely.
			  String string = e.text;
			  char[] chars = new char[string.length()];
			  string.getChars(0, chars.length, chars, 0);
			  for (int i = 0; i < chars.length; i++) {
			    // Dots are allowed here but a port such as "80.0" later fails Integer.valueOf in
			    // validateProxyAddress, so OK and Apply reject it.
			    if (!('0' <= chars[i] && chars[i] <= '9') && chars[i] != '.') {
			      e.doit = false;
			      return;
			    }
			  }
			} 
		 });
		proxyPortText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (applyButton!=null){
					applyButton.setEnabled(true);
				}
			}

		});
		authCheckBox = new Button(compositeProxy, SWT.CHECK);
		authCheckBox.setBounds(new Rectangle(39, 182, 383, 22));
		authCheckBox.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.proxy.auth"));
		authCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The user and password fields are enabled only here and in the custom-mode load
				// below; the manual proxy radio does not enable them.
				applyButton.setEnabled(true);
				if (authCheckBox.getSelection()){
					proxyUserText.setEnabled(true);
					proxyPasswordText.setEnabled(true);			
				}
				else{
					proxyUserText.setEnabled(false);
					proxyPasswordText.setEnabled(false);
					
				}
			}
		});
		proxyUserLabel = new Label(compositeProxy, SWT.NONE);
		proxyUserLabel.setBounds(new Rectangle(20, 207, 190, 22));
		proxyUserLabel.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.proxy.user"));
		proxyUserText = new Text(compositeProxy, SWT.BORDER);
		proxyUserText.setBounds(new Rectangle(20, 230, 380, 22));
		proxyUserText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (applyButton!=null){
					applyButton.setEnabled(true);
				}
			}

		});
		proxyPasswordLabel = new Label(compositeProxy, SWT.NONE);
		proxyPasswordLabel.setBounds(new Rectangle(20, 254, 190, 22));
		proxyPasswordLabel.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.proxy.password"));
		proxyPasswordText = new Text(compositeProxy, SWT.BORDER);
		proxyPasswordText.setBounds(new Rectangle(20, 278, 380, 22));
		proxyPasswordText.setEchoChar('*');
		proxyPasswordText.addModifyListener(new ModifyListener() {
	        public void modifyText(ModifyEvent e) {
	            if (applyButton!=null){
	            	applyButton.setEnabled(true);
	            }
	        }

	    });
		
		// A null mode is treated the same as "none"; a value other than the three known ones
		// selects no radio and leaves every proxy field enabled.
		String mode = Drarania.getConfigurationManager().getProxyMode();
		if (mode==null)
		{
			noProxyRadio.setSelection(true);
			authCheckBox.setEnabled(false);
			proxyAddressText.setEnabled(false);
			proxyPortText.setEnabled(false);
			proxyUserText.setEnabled(false);
			proxyPasswordText.setEnabled(false);
		}
		else if (mode.equals("none"))
		{
			noProxyRadio.setSelection(true);
			authCheckBox.setEnabled(false);
			proxyAddressText.setEnabled(false);
			proxyPortText.setEnabled(false);
			proxyUserText.setEnabled(false);
			proxyPasswordText.setEnabled(false);
			}
		else if (mode.equals("auto"))
		{
			autoProxyRadio.setSelection(true);
			authCheckBox.setEnabled(false);
			proxyAddressText.setEnabled(false);
			proxyPortText.setEnabled(false);
			proxyUserText.setEnabled(false);
			proxyPasswordText.setEnabled(false);
		}
		else if (mode.equals("custom"))
		{
			manualProxyRadio.setSelection(true);
			authCheckBox.setEnabled(true);
			proxyAddressText.setEnabled(true);
			proxyPortText.setEnabled(true);
			proxyAddressText.setText(Drarania.getConfigurationManager().getProxyAddress());
			proxyPortText.setText(Drarania.getConfigurationManager().getProxyPort());
			// Only the "file" value loads stored credentials; otherwise the box stays unticked and
			// the user and password fields keep their default enabled state.
			if(Drarania.getConfigurationManager().getProxyAuth().equals("file"))
			{
				authCheckBox.setSelection(true);
				// The same path is built in setConfiguration, which writes and deletes this file;
				// the two must stay identical.
				File passwordFile = new File(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"pa.pwd");
				
				try (FileReader reader=new FileReader(passwordFile);
						BufferedReader buffer= new BufferedReader(reader)) {
					// The file holds the user on the first line and the password on the second,
					// matching the order written in setConfiguration.
					proxyUserText.setText(buffer.readLine());
					proxyPasswordText.setText(buffer.readLine());
				} catch (IOException e) {
					// A read failure is only printed, leaving the credential fields empty while
					// the box is ticked, so OK will then ask for credentials.
					e.printStackTrace();
				}
				
			}
		}
		
	}
	
	/**
	 * This method initializes the composite 
	 */
	private void createCompositeUpdates() { 
		compositeUpdates = new Composite(folder, SWT.NONE);
		compositeUpdates.setLayout(null);
		createUpdatesGroup();
	}
	
	/**
	 * This method initializes the group 
	 */
	private void createGeneralGroup() {
		generalGroup = new Group(compositeGeneral, SWT.NONE);
		generalGroup.setBounds(new Rectangle(5, 4, 437, 117));
		
		hideOnStartCheckBox = new Button(generalGroup, SWT.CHECK);
		hideOnStartCheckBox.setBounds(new Rectangle(18, 23, 400, 20));
		hideOnStartCheckBox.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.hideonstart"));
		// Initial state comes from the fields the constructor set; each later click flips the
		// field rather than reading the widget.
		hideOnStartCheckBox.setSelection(hideMainWindow);
		hideOnStartCheckBox.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					// Flipping keeps the field equal to the checkbox because every selection event
					// toggles the box exactly once.
					hideMainWindow=!hideMainWindow;
					applyButton.setEnabled(true);
				}
			}
		);
		notifyCheckBox = new Button(generalGroup, SWT.CHECK);
		notifyCheckBox.setBounds(new Rectangle(18, 51, 400, 20));
		notifyCheckBox.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.traynotify"));
		notifyCheckBox.setSelection(showNotifications);
		notifyCheckBox.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				showNotifications=!showNotifications;
				applyButton.setEnabled(true);
			}
		}
	);
		warnOnExitCheckBox = new Button(generalGroup, SWT.CHECK);
		warnOnExitCheckBox.setBounds(new Rectangle(18, 79, 400, 20));
		warnOnExitCheckBox.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.exitwarn"));
		warnOnExitCheckBox.setSelection(warnOnExit);
		warnOnExitCheckBox.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					warnOnExit=!warnOnExit;
					applyButton.setEnabled(true);
			}
		});
	}
	
	/**
	 * This method initializes the combo
	 */
	private void createCombo(){
		languageCombo = new Combo(compositeGeneral, SWT.READ_ONLY);
		languageCombo.setBounds(new Rectangle(14, 171, 423, 28));
		// Languages are matched by native name; the current language's index is selected, idx
		// stays 0 if none matches, and with duplicate names the last match wins.
		Object[] lng = Drarania.getResources().getLanguages();
		int idx = 0;
		for (int i=0; i<lng.length; i++) {
			Language l = (Language)lng [i];
			if (l.getNativeName().equals(Drarania.getResources().getLanguage().getNativeName())) 
				idx = i;
			languageCombo.add(l.getNativeName());
		}
		languageCombo.select(idx);
	}
	
	/**
	 * This method initializes the group 
	 */
	private void createUpdatesGroup() {
		updatesGroup = new Group(compositeUpdates, SWT.NONE);
		updatesGroup.setBounds(new Rectangle(5, 5, 438, 194));
		// One shared listener for the three update radios; any change only enables Apply, and the
		// choice is read back in setConfiguration.
		Listener l = new Listener() {
			public void handleEvent(Event arg0) {
				applyButton.setEnabled(true);
			}
		};
		autoUpdateRadio = new Button(updatesGroup, SWT.RADIO);
		autoUpdateRadio.setBounds(new Rectangle(25, 25, 392, 50));
		autoUpdateRadio.setText(Drarania.getResources().getLanguage().getStringsText("dialog.updates.opt.auto"));
		autoUpdateRadio.addListener(SWT.Selection, l);
		askUpdateRadio = new Button(updatesGroup, SWT.RADIO);
		askUpdateRadio.setBounds(new Rectangle(25, 77, 392, 50));
		askUpdateRadio.setText(Drarania.getResources().getLanguage().getStringsText("dialog.updates.opt.ask"));
		askUpdateRadio.addListener(SWT.Selection, l);
		disableUpdateRadio = new Button(updatesGroup, SWT.RADIO);
		disableUpdateRadio.setBounds(new Rectangle(25, 125, 392, 50));
		disableUpdateRadio.setText(Drarania.getResources().getLanguage().getStringsText("dialog.updates.opt.disable"));
		disableUpdateRadio.addListener(SWT.Selection, l);
		String mode = Drarania.getConfigurationManager().getUpdatesMode();
		if (mode==null)
		{
			// A missing mode is set to "auto" in the configuration manager at once, but it is
			// written to storage only when storeConfiguration runs.
			Drarania.getConfigurationManager().setUpdatesMode("auto");
			autoUpdateRadio.setSelection(true);
			return;
		}
		// An unknown mode selects no radio, and setConfiguration then leaves the stored updates
		// mode unchanged.
		if (mode.equals("auto"))
			autoUpdateRadio.setSelection(true);
		else if (mode.equals("disabled"))
			disableUpdateRadio.setSelection(true);
		else if (mode.equals("ask"))
			askUpdateRadio.setSelection(true);
	}
	
	/**
	 * Instantiates this class.
	 */
	public SwtPrefsDialog(Display swtFrameDisplay) {
		// The flags must be read before createSShell, because createGeneralGroup uses them to set
		// the initial checkbox states.
		if (Drarania.getConfigurationManager().isInitialized()){
			showNotifications = Drarania.getConfigurationManager().isShowNotifications();
			// The setting is stored as start-open while the checkbox means hide on start, so the
			// value is inverted here and again in setConfiguration.
			hideMainWindow  = ! Drarania.getConfigurationManager().isStartOpen();
			warnOnExit = Drarania.getConfigurationManager().isWarnOnExit();
		}
		createSShell();
	}

	/**
	 * Constructs the button used by the user to browse the file-system.
	 * 
	 * @param parent
	 *            The parent composite.
	 * @param input
	 *            The input text field, whose contents will be replaced with
	 *            the value returned by the dialog.
	 * @return The Button.
	 */
	Button constructBrowseButton(Composite parent,
			final Text input) {
		// Fixed bounds suit the null layouts used in this dialog; the button is created on the
		// given parent, not on a composite of its own.
		Button browseButton = new Button(parent, SWT.NONE);
		browseButton.setBounds(new Rectangle(346, 170, 90, 24));
		browseButton.setText(Drarania.getResources().getLanguage().getStringsText("dialog.settings.browse") + "...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog f = new FileDialog(sShell);
				String file = f.open();
				// FileDialog.open returns null when the user cancels, so the input text is then
				// left as it was.
				if (file != null)
					input.setText(file);
			}
		});
		return browseButton;
	}
	
	/**
	 * Shows this shell to the user.
	 *
	 */
	public void show() {
		// Shell.open shows the window and returns at once; it does not wait for the dialog to
		// close.
		if (sShell != null)
			sShell.open();
	}

	/**
	 * Saves current configuration.
	 */
	private void setConfiguration() {		
		// The inverse of the constructor's read: a ticked hide-on-start checkbox stores start-open
		// as false.
		Drarania.getConfigurationManager().setStartOpen(!hideMainWindow);
		Drarania.getConfigurationManager().setShowNotifications(showNotifications);
		Drarania.getConfigurationManager().setWarnOnExit(warnOnExit);
		// A read-only combo built with items has a selection, so this branch runs whenever the
		// combo is not empty.
		if (languageCombo.getSelectionIndex() != -1) {
			Object[] lng = Drarania.getResources().getLanguages();
			Language ln = null;
			for (int i=0; i<lng.length; i++) {
				Language l = (Language)lng[i];
				// The selected item's text is looked up among the languages by native name to find
				// the language id to store.
				if (l.getNativeName().equals(languageCombo.getItem(languageCombo.getSelectionIndex()))) 
					ln = l;
			}
			Drarania.getConfigurationManager().setLanguage(ln.getLangId());
			// The language just saved is read back and applied to the resources, then the tray
			// menu is rebuilt so its texts use the new language.
			Drarania.getResources().setLanguage(Drarania.getConfigurationManager().getLanguage());
			Drarania.getInstance().rebuildTrayMenu();
		}
		// These lookups use tray texts of the newly applied language, so they must come after
		// rebuildTrayMenu.
		if (!Drarania.isAliveConnection())
			Drarania.enableTrayItemMenu(Drarania.getResources().getLanguage().getTrayMenuText("disconnect"), false);
		Drarania.enableTrayItemMenu(Drarania.getResources().getLanguage().getTrayMenuText("showmainwindow"), false);
		// Exactly one update radio is selected unless the stored mode was unknown, in which case
		// none of these branches runs.
		if (autoUpdateRadio.getSelection())
			Drarania.getConfigurationManager().setUpdatesMode("auto");
		else if (disableUpdateRadio.getSelection())
			Drarania.getConfigurationManager().setUpdatesMode("disabled");
		else if (askUpdateRadio.getSelection())
			Drarania.getConfigurationManager().setUpdatesMode("ask");
		if (noProxyRadio.getSelection())
			Drarania.getConfigurationManager().setProxyMode("none");
		else if (autoProxyRadio.getSelection())
			Drarania.getConfigurationManager().setProxyMode("auto");
		else if (manualProxyRadio.getSelection())
		{
			Drarania.getConfigurationManager().setProxyMode("custom");
			Drarania.getConfigurationManager().setProxyAddress(proxyAddressText.getText());
			Drarania.getConfigurationManager().setProxyPort(proxyPortText.getText());
			// Address and port are saved before this point, so they are kept even if writing the
			// credentials file fails below.
			if (authCheckBox.getSelection())
			{
				
				File passwordFile = new File(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"pa.pwd");
				try {
					// The file is created empty and its permissions narrowed before the user and
					// password are written into it.
					passwordFile.createNewFile();
					restrictToOwner(passwordFile);
					try (FileWriter writer=new FileWriter(passwordFile)) {
						writer.write(proxyUserText.getText()+"\n");
						writer.write(proxyPasswordText.getText()+"\n");
					}
					// only credentials that were written are referred to
					Drarania.getConfigurationManager().setProxyAuth("file");	
				} catch (IOException e) {
					e.printStackTrace();
				}   
			}
			else if (!authCheckBox.getSelection())
			{
				// the stored credentials go when unticking them is saved, not before
				File passwordFile = new File(Drarania.getDraraniaHome()+System.getProperty("file.separator")+"pa.pwd");
				// The return value is ignored, so a missing file is not an error here.
				passwordFile.delete();
				Drarania.getConfigurationManager().setProxyAuth("none");	
			}
			
		}
		// Runs on every save path, including after a caught write failure, so all settings set
		// above are stored.
		Drarania.getConfigurationManager().storeConfiguration();
	}

	/**
	 * Limits read and write access of the given file to its owner.
	 * @param file the file whose permissions are set
	 */
	private void restrictToOwner(File file) {
		// Each pair first clears the permission for everyone, then grants it back to the owner
		// only; execute is cleared for everyone. The boolean results are not checked.
		file.setReadable(false, false);
		file.setReadable(true, true);
		file.setWritable(false, false);
		file.setWritable(true, true);
		file.setExecutable(false, false);
	}

	/**
	 * This method initializes the group with proxy details 
	 */
	private void createProxyGroup() {
		proxyGroup = new Group(compositeProxy, SWT.NONE);
		proxyGroup.setLayout(null);
		proxyGroup.setBounds(new Rectangle(4, 7, 439, 132));
	    noProxyRadio = new Button(proxyGroup, SWT.RADIO);
		noProxyRadio.setText(Drarania.getResources().getLanguage().getStringsText("dialog.proxy.opt.noproxy"));
		noProxyRadio.setBounds(new Rectangle(32, 20, 377, 20));
		noProxyRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// No proxy needs no address, port or credentials, so all proxy inputs are
				// disabled; values typed earlier stay in the fields.
				authCheckBox.setEnabled(false);
				proxyAddressText.setEnabled(false);
				proxyPortText.setEnabled(false);
				proxyUserText.setEnabled(false);
				proxyPasswordText.setEnabled(false);
			}
		});
		autoProxyRadio =  new Button(proxyGroup, SWT.RADIO);
		autoProxyRadio.setText(Drarania.getResources().getLanguage().getStringsText("dialog.proxy.opt.auto"));
		autoProxyRadio.setBounds(new Rectangle(32, 56, 379, 20));
		autoProxyRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				authCheckBox.setEnabled(false);
				proxyAddressText.setEnabled(false);
				proxyPortText.setEnabled(false);
				proxyUserText.setEnabled(false);
				proxyPasswordText.setEnabled(false);
			}
		});
		manualProxyRadio =  new Button(proxyGroup, SWT.RADIO);
		manualProxyRadio.setText(Drarania.getResources().getLanguage().getStringsText("dialog.proxy.opt.manual"));
		manualProxyRadio.setBounds(new Rectangle(32, 89, 378, 20));
		manualProxyRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Enables address, port and the auth checkbox; the credential fields follow the
				// checkbox listener instead.
				authCheckBox.setEnabled(true);
				proxyAddressText.setEnabled(true);
				proxyPortText.setEnabled(true);
			} 
		});
	}

	/**
	 * Validates a dotted IPv4 address
	 * @param ip-the ip address entered by user
	 * @return true valid ip address, false invalid ip address
	 */
	private boolean validateIPAddress(String ip) {
	 	String[] parts = ip.split( "\\." );

		if ( parts.length != 4 ) return false;
	    for ( String s : parts ) {
	        int i;
	        try {
	            i = Integer.parseInt( s );
	        } catch (NumberFormatException e) {
	            return false;
	        }
	        // A part such as "256" or a non-numeric part like "a" rejects the whole address.
	        if ( (i < 0) || (i > 255) ) return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Validate url with regular expression
	 * @param url- the url entered by user
	 * @return true valid url, false invalid url
	 */
	private boolean validateURL(String url) {
		if (url == null) {
		 return false;
		}
		String urlPattern = "^http[s]?://[-a-zA-Z0-9_.:]+[-a-zA-Z0-9_:@&?=+,.!/~*'%$]*$"; 
		return url.matches(urlPattern);
	}
	
	/**
	 * Validates proxy server address
	 * @return true if valid server address false otherwise
	 */
	private boolean validateProxyAddress()
	{
		if (!validateURL(proxyAddressText.getText()) && !validateIPAddress(proxyAddressText.getText()))
			return false;
		try
		{
			// Ports 1 to 65535 are accepted: "8080" passes, while "0" or "70000" fail the range
			// and an empty or too long value throws NumberFormatException and returns false.
			if (  (Integer.valueOf(proxyPortText.getText()) > 0) &&  (Integer.valueOf(proxyPortText.getText()) <= 65535))
				return true;
			else
				return false;
		}
		catch(NumberFormatException e)
		{
			return false;
		}
	
	}

}
