/*
 * Opens the About dialog over the main frame's shell and keeps notifications off while it is open;
 * when its shell is disposed, notifications come back only if the configuration says they should
 * be shown.
 */
package drarania;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class AboutListener implements Listener {

	public void handleEvent(Event arg0) {
		Drarania.getLogger().println("About handler called");
		SwtFrame.enableNotifications(false);
		SwtAboutDialog aboutDialog = new SwtAboutDialog(Drarania.getSwtFrame().swtFrameShell);
		// The dispose listener re-enables notifications only when the configuration allows them,
		// so a user who turned notifications off does not get them back by closing the dialog.
		aboutDialog.getContainedShell().addDisposeListener(
				new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						if (Drarania.getConfigurationManager().isShowNotifications()) {
							SwtFrame.enableNotifications(true);
						}
					}
				}
		);
		aboutDialog.getContainedShell().update();
	}
	
}
