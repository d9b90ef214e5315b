/*
 * Opens the preferences dialog on the application display with notifications switched off, and
 * restores them when the dialog's shell is disposed, but only if the configuration still asks for
 * notifications, which the dialog itself may have changed.
 */
package drarania;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import drarania.config.SwtPrefsDialog;

class PreferencesListener implements Listener {

	public void handleEvent(Event arg0) {
		Drarania.getLogger().println("Preferences handler called");
		SwtFrame.enableNotifications(false);
		SwtPrefsDialog prefsDialog = new SwtPrefsDialog(Drarania.display);
		prefsDialog.getContainedShell().addDisposeListener(
				new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						// The setting is read at dispose time, so a change made inside the dialog
						// takes effect here.
						if (Drarania.getConfigurationManager().isShowNotifications()) {
							SwtFrame.enableNotifications(true);
						}
					}
				}
		);
		prefsDialog.getContainedShell().update();
		// The dispose listener is attached before the dialog is shown, so closing it always runs
		// the restore step.
		prefsDialog.show();
	}
	
}
