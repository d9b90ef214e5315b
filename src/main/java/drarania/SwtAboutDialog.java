/*
 * Builds and opens a modal About dialog inside its constructor, so creating an instance is enough
 * to show it. Widgets are placed with fixed pixel bounds and no layout. The title, icon and button
 * text come from the shared resources' image cache and current language. The close button closes
 * the shell, and the getter hands that shell to callers.
 */
package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The About dialog: the banner, the name and the version. It opens as it is
 * created.
 */
public class SwtAboutDialog extends Constant {

	private Shell sShell = null;

	public SwtAboutDialog(Shell parent) {
		sShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		sShell.setText(Drarania.getResources().getLanguage().getStringsText("dialog.about"));
		sShell.setImage(Drarania.getResources().getImageResource("main16x16"));
		// With no layout, each child below needs its own bounds or it stays zero-sized.
		sShell.setLayout(null);
		sShell.setSize(new Point(526, 270));

		Label banner = new Label(sShell, SWT.BORDER);
		// The height follows the image, so the version text at y 170 stays clear only while the
		// image is under 155 pixels tall.
		banner.setBounds(new Rectangle(16, 15, 483, Drarania.getResources().getImageResource("drarania").getBounds().height));
		banner.setImage(Drarania.getResources().getImageResource("drarania"));
		Label label = new Label(sShell, SWT.NONE);
		label.setBounds(new Rectangle(16, 170, 380, 20));
		label.setText("drarania " + Drarania.getVersion());
		Button button = new Button(sShell, SWT.NONE);
		button.setBounds(new Rectangle(409, 195, 90, 28));
		button.setText(Drarania.getResources().getLanguage().getStringsText("dialog.button.close"));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sShell.close();
			}
		});
		// open does not run an event loop, so the constructor returns while the dialog is still
		// showing.
		sShell.open();
	}

	public Shell getContainedShell() {
		return sShell;
	}
}
