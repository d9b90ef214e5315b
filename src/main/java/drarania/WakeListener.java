/*
 * Handles a system-wake notification by logging it and, only when a connection was alive, queuing
 * on the SWT UI thread an abort, a recovery flag, then a reconnect.
 */
package drarania;

import org.eclipse.swt.widgets.Display;

import drarania.util.StateListener;

class WakeListener implements StateListener {
	public void handleEvent() {
		Drarania.getLogger().println("The system seems to have just got woken up.");
		if (Drarania.isAliveConnection()) {
			Drarania.getLogger().println("Connection was alive. Need to reestablish it.");
			// The queued block runs later on the UI thread; handleEvent returns without waiting
			// for it.
			Display.getDefault().asyncExec(
					new Runnable () {
		 				public void run () {
		 					Drarania.getSwtFrame().abortConnection();
							Drarania.getSwtFrame().setConnectionShouldRecover();
		 					Drarania.getSwtFrame().doConnect();
		 				}
		 			}
		 	);
		}	
	}

}
