/*
 * Shows a fixed-size window, centred on the primary monitor, holding wrapped text and one button,
 * both labelled from the language resources. The constructor builds the shell and registers it
 * with Drarania.setOnDisplayShell, and show() opens it. Closing from the window frame is vetoed
 * until the button sets shouldClose. The button then closes the window, brings back the main frame
 * if it is hidden, and updates the tray menu's show-main-window item.
 */
package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * The form shown after the registration has been submitted.
 * 
 */
public class SwtCongratsScreen extends drarania.Constant {

	// This is set to false by default so that CANCEL can't make the window
	// disappear, the panel must be closed by buttons, and buttons only.
	private boolean shouldClose;

	private Shell sShell = null; // @jve:decl-index=0:visual-constraint="63,75"

	private Label label = null;

	private Button buttonNext = null;

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {

		// The style has a title bar and minimize box but no close box; other close requests are
		// caught by the shell listener below.
		sShell = new Shell(SWT.TITLE | SWT.MIN);
		sShell.setText("drarania");
		sShell.setSize(new org.eclipse.swt.graphics.Point(509, 336));
		sShell.setImage(drarania.Drarania.getResources().getImageResource(
				"main16x16"));

		Monitor primary = sShell.getDisplay().getPrimaryMonitor();

		Rectangle bounds = primary.getBounds();
		Rectangle rect = sShell.getBounds();

		// Centres the shell: on a 1920-pixel-wide monitor at x 0, (1920 - 509) / 2 gives x 705.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		sShell.setLocation(x, y);

		// With no layout, the setBounds calls below place each widget at absolute pixel positions.
		sShell.setLayout(null);
		sShell.addShellListener(new org.eclipse.swt.events.ShellAdapter() {
			public void shellClosed(org.eclipse.swt.events.ShellEvent e) {
				// Setting doit to false cancels the close, so only the button's path can dismiss
				// the window.
				if (!shouldClose) {
					e.doit = false;
				}
			}
		});

		label = new Label(sShell, SWT.WRAP);
		label.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.congrats.text"));
		label.setBounds(new org.eclipse.swt.graphics.Rectangle(17, 31, 462, 212));

		buttonNext = new Button(sShell, SWT.NONE);
		buttonNext.setBounds(new org.eclipse.swt.graphics.Rectangle(349, 255,
				121, 31));
		buttonNext.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.button.next"));
		
		buttonNext
				.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
					@Override
					public void widgetSelected(
							org.eclipse.swt.events.SelectionEvent e) {
						// The flag must be set before close(), or the shell listener would veto
						// this close too.
						shouldClose = true;
						sShell.close();

						SwtFrame swtFrame = drarania.Drarania.getSwtFrame();

						// Restores, unminimizes and focuses the main frame only when it is hidden;
						// a visible frame is left as it is.
						if (!swtFrame.isVisible()) {
							swtFrame.setVisible(true);
							swtFrame.swtFrameShell.setMinimized(false);
							swtFrame.swtFrameShell.forceActive();
							swtFrame.swtFrameShell.forceFocus();
						}
				        drarania.Drarania.enableTrayItemMenu(drarania.Drarania
								.getResources().getLanguage().getTrayMenuText(
										"showmainwindow"), false);
					}
				});

	}

	public SwtCongratsScreen() {
		createSShell();
		// Set after createSShell, before any close can arrive, so the window starts out closable
		// only through the button.
		shouldClose = false;
		// set on display shell
		drarania.Drarania.setOnDisplayShell(sShell);
	}

	public void show() {
		if (sShell != null)
			sShell.open();
	}
}
