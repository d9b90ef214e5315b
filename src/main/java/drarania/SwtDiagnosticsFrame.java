/*
 * Shows the text of the diagnostic.dump file from the application's home directory in a read-only,
 * application-modal dialog. The checkbox writes the "don't show again" choice to the configuration
 * as soon as it is toggled. The dismiss button closes the dialog, then opens the welcome screen or
 * brings back the main frame depending on the start-open setting, updates the tray menu, and
 * disposes the shell.
 */
package drarania;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SwtDiagnosticsFrame extends drarania.Constant {

	private Shell sShell = null;  //  @jve:decl-index=0:visual-constraint="102,45"

	private Label label = null;

	private Text text = null;

	private Button checkBox = null;

	private Button button = null;

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open; no close listener is added here, so a window-manager close does not run the
		// dismiss button's follow-up steps.
		sShell = new Shell(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		sShell.setText("drarania");
		sShell.setSize(new org.eclipse.swt.graphics.Point(580, 450));
		sShell.setLayout(null);
		sShell.setImage(drarania.Drarania.getResources().getImageResource(
				"main16x16"));

		label = new Label(sShell, SWT.NONE);
		label.setBounds(new org.eclipse.swt.graphics.Rectangle(14, 5, 542, 57));
		label.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.diagnostic.text"));

		// Read-only, wrapping, scrollable area for the dump text, filled once while the dialog is
		// built.
		text = new Text(sShell, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
		text.setBounds(new org.eclipse.swt.graphics.Rectangle(15, 66, 541, 286));
		text.setEditable(false);
		
		// The path is the home directory and the file name joined with the platform's
		// file.separator.
		loadTextFromFile(drarania.Drarania.getDraraniaHome()
				+ System.getProperty("file.separator") + "diagnostic.dump",
				text);

		checkBox = new Button(sShell, SWT.CHECK);
		checkBox.setBounds(new org.eclipse.swt.graphics.Rectangle(15, 358, 540,
				16));
		checkBox.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.diagnostic.dontshowagain"));
		checkBox
				.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
					@Override
					public void widgetSelected(
							org.eclipse.swt.events.SelectionEvent e) {
						// unticking it again shows the dump again
						drarania.Drarania.getConfigurationManager()
								.setShowDiagnosticDump(!checkBox.getSelection());
						// The configuration is stored right away, so the choice is saved even if
						// the dialog is never dismissed with the button.
						drarania.Drarania.getConfigurationManager()
								.storeConfiguration();
					}
				});

		button = new Button(sShell, SWT.NONE);
		button.setBounds(new org.eclipse.swt.graphics.Rectangle(390, 376, 166,
				32));
		button.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.diagnostic.dismiss"));
		button
				.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
					@Override
					public void widgetSelected(
							org.eclipse.swt.events.SelectionEvent e) {
						// After close, isStartOpen decides what comes next: the welcome screen
						// when it is true, otherwise the main frame, which is shown, restored and
						// focused only if it is hidden.
						sShell.close();
						if (drarania.Drarania.getConfigurationManager()
								.isStartOpen()) {
							SwtWelcomeScreen welcomeScreen = new SwtWelcomeScreen();
					        	welcomeScreen.show();
						} else {
							SwtFrame swtFrame = drarania.Drarania
									.getSwtFrame();

							if (!swtFrame.isVisible()) {
								swtFrame.setVisible(true);
								swtFrame.swtFrameShell.setMinimized(false);
								swtFrame.swtFrameShell.forceActive();
								swtFrame.swtFrameShell.forceFocus();
							}
						}
						// Runs after either branch, and passes false for the tray entry labelled
						// by the showmainwindow key.
						drarania.Drarania.enableTrayItemMenu(drarania.Drarania
								.getResources().getLanguage().getTrayMenuText(
										"showmainwindow"), false);
						// The shell's native resources are released last, after the next window is
						// already up.
						sShell.dispose();
					}
				});
	}

	/**
	 * Reads the file line by line and ends every line with "\n", whatever line ending the file
	 * used, so a two-line CRLF file becomes "a\nb\n". If the read fails, the stack trace is
	 * printed and the widget shows whatever was read before the error, possibly nothing.
	 * try-with-resources closes the reader in every case.
	 */
	private void loadTextFromFile(String file, Text text) {
		StringBuffer buffer = new StringBuffer();
		
		String string = null;
		
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			while (true) {
				string = in.readLine();

				if (string == null)
					break;

				string += "\n";
				buffer.append(string);
			}
		} catch (IOException e) {
			// the dialog shows what could be read
			e.printStackTrace();
		}

		text.setText(new String(buffer));
	}

	/**
	 * Builds the dialog and loads the dump text before registering the shell; show opens it.
	 */
	public SwtDiagnosticsFrame() {
		createSShell();
		// set on display shell
		drarania.Drarania.setOnDisplayShell(sShell);
	}

	public void show() {
		if (sShell != null)
			sShell.open();
	}
}
