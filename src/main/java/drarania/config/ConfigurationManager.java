package drarania.config;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeMap;

import drarania.Constant;
import drarania.Drarania;

public class ConfigurationManager extends Constant {
  private boolean initialized;			// true if loadConfiguration() succeeded
	private String configurationFile;		// configuration filename
	
	// parameter name -> parameter value
	private TreeMap<String, String> confParams;
  private ConfigurationPatch patcher;
	private boolean disableFluxing = false;
	private boolean checkFluxDomain = true;
	private String debugFluxDomain = null;
	private String openvpnPrimaryConfigFile = null;
	private String openvpnDirectory = null;
	
	// separates parameter name and value in the configuration file
	static final char CONFIG_DELIMITER = ' ';
	
	public ConfigurationManager(String confFile) {
		configurationFile = confFile;
		initialized = false;
		confParams = new TreeMap<String, String>();
	}
	
	public void setConfigurationFile(String s) {
		configurationFile = s;
	}
	
	public String getConfigurationFile() {
		return configurationFile;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	private void debugOption(String opName, String op) {
		Drarania.getLogger().println(opName + " = " + op);
	}
	
	public void dumpConfigurationToStdout() {
		if (isDebugConsole()) {
		  // Only with the debug console on; the password value is masked.
		  for (String key: confParams.keySet())
		    debugOption(key, "sys.confPwd".equals(key) ? "********" : confParams.get(key));
			return;
	
		}
	}

	public void loadConfiguration() {
		try (FileReader reader = new FileReader(configurationFile);
				BufferedReader buffer = new BufferedReader(reader)) {
			String l;
	
			while ((l = buffer.readLine()) != null) {
				String name = "";
				String value = "";
				// Splits at the first space only, so a value may itself contain spaces: "sys.ipUrl
				// http x" gives name "sys.ipUrl" and value "http x" after trimming. Lines with no
				// space or a leading space (index 0) are skipped, and a repeated name keeps its
				// last value.
				int idx = l.indexOf(CONFIG_DELIMITER);
				if (idx > 0) {
					name = l.substring(0, idx).trim();
					value = l.substring(idx + 1).trim();
					confParams.put(name, value);
				}
			}
      // The default is added only after the whole file was read; it is never added if reading
      // fails.
      if (confParams.get("sys.managementPort") == null) {
        // default management port
        confParams.put("sys.managementPort", "9000");
      }
	
			initialized = true;
		}
		catch (Exception e) {
			// Entries parsed before the failure stay in confParams, and a missing file lands here
			// too.
			initialized = false;
		}
	
		// Runs whether or not loading succeeded, so a partial configuration is still dumped.
		dumpConfigurationToStdout();
	}
	
	// Contents of confParams is stored into configurationFile.
	public void storeConfiguration() {
		// Writes "name value" lines in the TreeMap's sorted key order, the same format
		// loadConfiguration splits on. A value containing a line break would be read back as
		// separate lines.
		try (FileWriter saver = new FileWriter(configurationFile)) {
			for (String key: confParams.keySet())
			  saver.write(key + " " + confParams.get(key) + "\n");
		}
		catch(Exception e)
		{
			Drarania.getLogger().println("Error saving new default configuration to " + configurationFile + " - " + e);
		}
	}
	
	public int getManagementPort() {
		// Throws NumberFormatException on a non-numeric value; after a successful load the key
		// always holds a value.
		return Integer.valueOf(confParams.get("sys.managementPort"));
	}
	
	public void setManagementPort(int managementPort) {
	  confParams.put("sys.managementPort", String.valueOf(managementPort));
	}
	
	public boolean isShowNotifications() {
		return retrieveBooleanParameter("ui.showTrayNotification", true);
	}
	
	public void setShowNotifications(boolean showNotifications) {
		confParams.put("ui.showTrayNotification", String.valueOf(showNotifications));
	}
	
	public void setWarnOnExit(boolean warnOnExit) {
		confParams.put("ui.warnOnExit", String.valueOf(warnOnExit));
	}
	
	public boolean isLogFacility() {
		return Boolean.valueOf(confParams.get("sys.logFacility"));
	}
	
	public boolean isWarnOnExit() {
		return retrieveBooleanParameter("ui.warnOnExit", true);
	}
	
	public boolean isStoreLogData() {
	  return retrieveBooleanParameter("sys.storeLogData", false);
	}
	
	public void setStoreLogData(boolean flag) {
	  confParams.put("sys.storeLogData", String.valueOf(flag));
	}
		
	public boolean isStartOpen() {
		return retrieveBooleanParameter("ui.startOpen", true);
	}
	
	public void setStartOpen(boolean startOpen) {
		confParams.put("ui.startOpen", String.valueOf(startOpen));
	}
	
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" read as
	 * false rather than the default.
	 */
	private boolean retrieveBooleanParameter(String parameter, boolean defaultValue) {
	  String value = confParams.get(parameter);
	  
	  if (value == null)
	    return defaultValue;
	  else 
	    return Boolean.valueOf(value);
	}
	
	/**
	 * The default covers only an absent key; a non-numeric value throws NumberFormatException.
	 */
	private int retrieveIntegerParameter(String parameter, int defaultValue) {
    String value = confParams.get(parameter);
    
    if (value == null)
      return defaultValue;
    else 
      return Integer.valueOf(value);
  }
	
	private String retrieveStringParameter(String parameter, String defaultValue) {
    String value = confParams.get(parameter);
    
    if (value == null)
      return defaultValue;
    else 
      return value;
  }
	
	public boolean isDebugConsole() {
		return retrieveBooleanParameter("debug.debugConsole", false);
	}
	
	public boolean isDebugOpenVPN() {
	  return retrieveBooleanParameter("debug.debugOpenVPN", false);
	}
	
	public void setConfUname(String confUname) {
		confParams.put("sys.confUname", confUname);
	}
	
	public String getConfUname() {
		return confParams.get("sys.confUname");
	}
	
	public void setConfPwd(String confPwd) {
		confParams.put("sys.confPwd", confPwd);
	}
	
	public String getConfPwd() {
		return confParams.get("sys.confPwd");
	}
	
	/**
	 * A name set through overrideOpenVPNPrimaryConfigFile() wins over the stored value and is
	 * never written to the file.
	 */
	public String getConfigFile() {
	  if (openvpnPrimaryConfigFile == null) {
	    return confParams.get("sys.configFile");
	  }
	  else {
	    return openvpnPrimaryConfigFile;
	  }
	}
	
	public void setConfigFile(String file) {
		confParams.put("sys.configFile", file);
	}
	
	public String getOpenVPNDir() {
		// a directory set through overrideOpenVPNDirectory() takes precedence
		if (openvpnDirectory == null) {
		  return confParams.get("sys.openVPNDir");
		} else {
		  return openvpnDirectory;
		}
	}
	
	public void setOpenVPNDir(String openvpnDir) {
		confParams.put("sys.openVPNDir", openvpnDir);
	}
	
	// On Unix-like systems invokes "which" to find the openvpn binary;
	// returns null on every other environment.
	public String guessOpenVPNDir() {
		String result = null;
		
		switch (Drarania.getEnv()) {
		case UNIX:
			Runtime re = Runtime.getRuntime();
			try {
				// Returns the first line "which" prints, or null if it prints nothing.
				Process p = re.exec("which openvpn");
				InputStreamReader in = new InputStreamReader(p.getInputStream());
				BufferedReader r = new BufferedReader(in);
				result = r.readLine();
				r.close();
				in.close();
				p.destroy();
			}
			catch (IOException e) {
				// which is not accessible, the path is UNSET or something other bad 
				// with the system, bail out and let the user cope.
				Drarania.getLogger().println("FATAL: An unix system lacks \"which\". There's going something terrible!\nBail out.");
				e.printStackTrace();
				// Terminates the whole process instead of returning null.
				System.exit(1);
			}
			break;
		default:
			break;
		}
		
		return result;
	}
	
	public boolean isTraceUIEvents() {
	  return retrieveBooleanParameter("debug.traceUIEvents", false);
	}
	
	public String getIpUrl() {
	  return confParams.get("sys.ipUrl");
	}
	
	public void setIpUrl(String value) {
	  confParams.put("sys.ipUrl", value);
	}
	
	/**
	 * No default exists for this key, so an absent or non-numeric value throws
	 * NumberFormatException.
	 */
	public int getRealIpDelay() {
		return Integer.valueOf(confParams.get("sys.realIpDelay"));
	}
	
	public void setRealIpDelay(int defaultDelay) {
	  confParams.put("sys.realIpDelay", String.valueOf(defaultDelay));
	}
	
	public void setFakedIpDelay(int defaultDelay) {
	  confParams.put("sys.fakedIpDelay", String.valueOf(defaultDelay));
	}
	
	/**
	 * Like getRealIpDelay, this throws when the key is absent or non-numeric.
	 */
	public int getFakedIpDelay() {
		return Integer.valueOf(confParams.get("sys.fakedIpDelay"));
	}
	
	public void setLanguage(String language) {
    confParams.put("ui.language", language);
  }
	
	public String getLanguage()
	{
		return confParams.get("ui.language");
	}

	public String getUpdatesServer()
	{
		return confParams.get("sys.updatesServer");
	}

	/**
	 * Fluxing, the flux domain settings and the overrides are kept in fields only and are never
	 * stored.
	 */
	public void enableFluxing(boolean b)
	{
		disableFluxing = !b;
	}

	public boolean isFluxingEnabled()
	{
		return (!disableFluxing);
	}
	
	public void setDebugFluxDomain(String v)
	{
	  debugFluxDomain = v;
	}
	
	public String getDebugFluxDomain()
	{
	  return debugFluxDomain;
	}
	
	public ConfigurationPatch getConfigurationPatcher()
	{
	  return patcher;
	}
	
	public void setConfigurationPatcher(ConfigurationPatch p)
	{
	  patcher = p;
	}
	
	public void setCheckFluxDomain(boolean flag)
  {
    checkFluxDomain = flag;
  }
	
	public boolean getCheckFluxDomain()
  {
    return checkFluxDomain;
  }

  public String getUpdatesMode() {
    return retrieveStringParameter("sys.updates", "auto");
  }

  public void setUpdatesMode(String mode) {
    confParams.put("sys.updates", mode);
  }
  
  public String getProxyAuth() {
    return retrieveStringParameter("sys.proxy.auth", "none");
  }

  public void setProxyAuth(String auth) {
    confParams.put("sys.proxy.auth", auth);
  }
  
  public String getProxyMode() {
    return retrieveStringParameter("sys.proxy", "none");
  }
  
  public void setProxyMode(String mode) {
    confParams.put("sys.proxy", mode);
  }

  public void setProxyPort(String p) {
    confParams.put("sys.proxy.port", p);
  }
  
  public void setProxyAddress(String a) {
    confParams.put("sys.proxy.address", a);
  }
  
  public String getProxyPort() {
   return confParams.get("sys.proxy.port");
  }
  
  public String getProxyAddress() {
    return confParams.get("sys.proxy.address");
  }
  
  /**
   * Returns the live map, so changes made through it are written by storeConfiguration().
   */
  public TreeMap<String, String> getParametersTree() {
    return confParams;
  }
  
  public void overrideOpenVPNPrimaryConfigFile(String name) {
    openvpnPrimaryConfigFile = name;
  }
  
  public void overrideOpenVPNDirectory(String name) {
    openvpnDirectory = name;
  }
  
  public void setShowDiagnosticDump(boolean value) {
    confParams.put("sys.showDiagnosticDump", String.valueOf(value));
  }
  
  public boolean getShowDiagnosticDump() {
    return retrieveBooleanParameter("sys.showDiagnosticDump", true);
  }
  
  public int getConnectRetryMax() {
    return retrieveIntegerParameter("sys.connectRetryMax", 5);
  }
  
  public int getOpenVPNVerbosityLevel() {
    return retrieveIntegerParameter("sys.verbosityLevel", 3);
  }
  
  public int getConnectRetry() {
    return retrieveIntegerParameter("sys.connectRetry", 3);
  }
}
