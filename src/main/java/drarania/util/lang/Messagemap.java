package drarania.util.lang;

import java.util.Hashtable;

/**
 * 	 This class represents a message map mapping 
 * 	 referenced resources for every menu item or
 * 	 string of the app to a LocalizedResources map
 */

public class Messagemap {
	Hashtable<String,String> trayMenu;
	Hashtable<String,String> mainMenu;
	Hashtable<String,String> strings;	
}
