package drarania.util.lang;

import java.util.Hashtable;

/**
 * 	 This class represents a message map mapping 
 * 	 referenced resources for every menu item or
 * 	 string of the app to a LocalizedResources map
 */

public class Messagemap {
	// empty, not null, where a language file has no such section
	Hashtable<String,String> trayMenu = new Hashtable<String,String>();
	/**
	 * Hashtable rejects null, so looking up a null key throws instead of falling back.
	 */
	Hashtable<String,String> mainMenu = new Hashtable<String,String>();
	Hashtable<String,String> strings = new Hashtable<String,String>();	
}
