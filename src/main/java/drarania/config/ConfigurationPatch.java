/*
 * Reads a template of option lines into a name-to-value table, copies the bodies of inline <ca>,
 * <cert> and <key> blocks into temp files, then overrides dev, proto and the remote port with
 * values derived from characters of a configuration string. processTemplate fills the table and
 * sets patchAvailable only if the whole template was read. buildCommandLineParametersString joins
 * the table into "--name value" text and caches it in cmdl, which processTemplate clears.
 */
package drarania.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import drarania.Drarania;

public class ConfigurationPatch
{
	private String templateFile = null;
	private String configString = null;
	private Hashtable<String, String> parameters;
	/**
	 * Starts true and is only ever set false, by an auth-user-pass line in the template.
	 */
	private boolean noAuth = true;
	private final char DELIMITER = ' ';
	
	private final int UNDEFINED = -1;
	
	//DEV
	private final int IFDEV_TUN = 0;
	private final int IFDEV_TAP = 1;
	
	//PROTO
	private final int PROTO_TCP = 0;
	private final int PROTO_UDP = 1;

	private int DEV_OFFSET = 0;
	/**
	 * Character indices into the configuration string; PROTO_OFFSET is replaced on each call to
	 * ProcessConfigurationString.
	 */
	private int PROTO_OFFSET = 4;
	
	private boolean patchAvailable;
	
	private String cmdl;
	
	//SPAWNS
	private final int SPAWN_CAFILE = 0;
	private final int SPAWN_CERTFILE = 1;
	private final int SPAWN_KEYFILE = 2;

	private String certFile = null;
	private String keyFile = null;
	private String caFile = null;
	
	private int srv_port = UNDEFINED;
	private int dev = UNDEFINED;
	private int proto = UNDEFINED;
	
	public boolean isPatchAvailable()
	{
		return this.patchAvailable;
	}
	
	private void initialize(String template, String config)
	{
		this.patchAvailable = false;
		this.templateFile = template;
		this.configString = config;
		this.cmdl = null;
		this.parameters = new Hashtable<String, String>();
		
		return;
	}
	
	public ConfigurationPatch(String template)
	{
		initialize(template, null);
		return;
	}
	
	public ConfigurationPatch(String template, String config)
	{
		initialize(template, config);
		return;
	}
	
	public void setConfigurationString(String config)
	{
		this.configString = config;
		return;
	}
	
	private boolean isVowel(char ch)
	{
		char lower = Character.toLowerCase(ch);
		return ((lower == 'a') || (lower == 'e') || (lower == 'i') || (lower == 'o') || (lower == 'u'));
	}
	
	// Derives device type, protocol and server port from the characters of the configuration string
	private void ProcessConfigurationString(String config)
	{
		if (config == null)
			return;
		
		// Points at the character just before the first '.', e.g. "a1194x.rest" gives 6 - 1 = 5,
		// the 'x'; a string without '.' makes substring throw.
		this.PROTO_OFFSET = config.substring(0, config.indexOf('.')).length() - 1;
		
		// An even digit or a vowel selects tun, anything else tap, so 'a' gives tun.
		if (Character.isDigit(config.charAt(this.DEV_OFFSET)) == true)
		{
			if (Character.getNumericValue(config.charAt(this.DEV_OFFSET)) % 2 == 0)
				this.dev = IFDEV_TUN;
			else
				this.dev = IFDEV_TAP;
		}
		else
		{
			if (isVowel(config.charAt(this.DEV_OFFSET)))
				this.dev = IFDEV_TUN;
			else
				this.dev = IFDEV_TAP;
		}
			
		// Unlike the device rule, an even digit selects udp while a vowel selects tcp; 'x' gives
		// udp.
		if (Character.isDigit(config.charAt(this.PROTO_OFFSET)) == true)
		{
			if (Character.getNumericValue(config.charAt(this.PROTO_OFFSET)) % 2 == 0)
				this.proto = PROTO_UDP;
			else
				this.proto = PROTO_TCP;
		}
		else
		{
			if (isVowel(config.charAt(this.PROTO_OFFSET))) 
				this.proto = PROTO_TCP;
			else
				this.proto = PROTO_UDP;
		}
		
		// The port is the text between the two flag characters, e.g. "a1194x.rest" gives
		// substring(1, 5) = "1194"; non-digits there throw NumberFormatException.
		this.srv_port = Integer.valueOf(config.substring(this.DEV_OFFSET + 1, this.PROTO_OFFSET));
		
		return;
	}
	
	public boolean isAuthenticationRequired()
	{
		return (this.noAuth == false);
	}
	
	public void processTemplate()
	{
		try (FileReader reader = new FileReader(this.templateFile);
				BufferedReader buffer = new BufferedReader(reader))
		{
			String line;
			FileWriter writer = null;
			String tagEnd = null;
			boolean tagBegin = false;

			ProcessConfigurationString(this.configString);
			
			while ((line = buffer.readLine()) != null)
			{
				// Blank and comment lines are skipped even inside a certificate block, so they
				// never reach the spawned file.
				if (line.isEmpty() || line.charAt(0) == '#' || line.charAt(0) == ';')
					continue;
				{
					// Inside a block every line is copied verbatim until the closing tag, which
					// closes the writer.
					if (tagBegin == true && tagEnd != null)
					{
						if (line.startsWith(tagEnd) == true)
						{
							tagBegin = false;
							tagEnd = null;
							
							writer.close();
							continue;
						}
						else
							writer.write(line + "\n");
						
						continue;	
					}
					else
					{
						File spawned;
						
						// If the temp file cannot be created, the tag line falls through and is
						// stored as a bare flag such as "<ca>".
						if (line.startsWith("<ca>"))
						{
							if ((spawned = spawnTempConfigurationFile("ca.crt", SPAWN_CAFILE)) != null)
							{
								tagBegin = true;
								tagEnd = "</ca>";
								
								writer = new FileWriter(spawned);
								continue;	
							}
						}
						else if (line.startsWith("<cert>"))
						{
							if ((spawned = spawnTempConfigurationFile("cert.crt", SPAWN_CERTFILE)) != null)
							{
								tagBegin = true;
								tagEnd = "</cert>";
								
								writer = new FileWriter(spawned);
								continue;	
							}
						}
						else if (line.startsWith("<key>"))
						{
							if ((spawned = spawnTempConfigurationFile("host.key", SPAWN_KEYFILE)) != null)
							{
								tagBegin = true;
								tagEnd = "</key>";
								
								writer = new FileWriter(spawned);
								continue;	
							}
						}
					}
					
					String name = "";
					String value = "";
					
					int idx = line.indexOf(' ');
					
					// A line with no space, or starting with one, is stored whole as a flag with
					// an empty value.
					if (idx > 0)
					{
						name = line.substring(0, idx).trim();
						value = line.substring(idx + 1).trim();
						
						// Cuts at the first '#' if present, otherwise at ';', so "1194 # port"
						// becomes "1194".
						if (value.indexOf('#') != -1 || value.indexOf(';') != -1)
						{
							int index = value.indexOf('#');
							
							if (index < 0)
								index = value.indexOf(';');
							
							value = value.substring(0, index).trim();
						}
						
						// Repeated remote lines are merged, e.g. "a 1194" then "b 443" gives "a
						// 1194,b 443".
						if (name.equals("remote") && parameters.containsKey("remote"))
							value = parameters.get("remote") + "," + value;
						
						parameters.put(name, value);
					}
					else
						parameters.put(line.trim(), "");
					
					if (line.trim().equals("auth-user-pass"))
						this.noAuth = false;
				}
			}
		} 
		catch (FileNotFoundException e)
		{
			// no template: the patch stays unavailable
			e.printStackTrace();
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		
		// These values replace any dev or proto lines read from the template.
		if (this.dev != UNDEFINED)
		{
			switch (this.dev)
			{
				case (IFDEV_TUN):
					this.parameters.put("dev", "tun");
					break;
				case(IFDEV_TAP):
					this.parameters.put("dev", "tap");
					break;
					
				default:
					break;
			}
		}
		
		if (this.proto != UNDEFINED)
		{
			switch (this.proto)
			{
				case (PROTO_TCP):
					this.parameters.put("proto", "tcp");
					break;
				case(PROTO_UDP):
					this.parameters.put("proto", "udp");
					break;
					
				default:
					break;
			}
		}

		
		if (this.srv_port != UNDEFINED)
		{
			// Expects at least one remote line in the template; each host keeps only its first
			// word, so "a 1194,b 443" with port 5000 becomes "a 5000 --remote b 5000".
			String [] parts = this.parameters.get("remote").split(",");
			StringBuffer newRemote;
			int i;
			
			newRemote = new StringBuffer();
			newRemote.append(parts[0].split("\\s")[0] + " " + this.srv_port);
			
			for (i = 1; i < parts.length; i++)
				newRemote.append(" --remote " + parts[i].split("\\s")[0] + " " + this.srv_port);
			
			this.parameters.put("remote", newRemote.toString());
		}
		
		this.patchAvailable = true;
		// Drops any cached string so the next build reflects the updated table.
		this.cmdl = null;

		return;
	}
	
	public Iterator<String> getParametersList()
	{
		return parameters.keySet().iterator();
	}
	
	/**
	 * Order follows the Hashtable's key iteration, not the template; flags get no value and the
	 * result ends with a space. An empty table returns null without caching.
	 */
	public String buildCommandLineParametersString()
	{
		if (this.cmdl != null)
			return this.cmdl;
		
		if (parameters.isEmpty())
			return null;
		
		Iterator<String> iterator = getParametersList();
		StringBuffer sb = new StringBuffer();
		
		while (iterator.hasNext())
		{
			String name;
			
			if ((name = iterator.next()).isEmpty())
				continue;

			String value = parameters.get(name);
			name = "--" + name + " ";
			
			if (value.isEmpty())
				sb.append(name);
			else
				sb.append(name + value + " ");
		}
		
		this.cmdl = sb.toString();
		
		return this.cmdl;
	}

	private File spawnTempConfigurationFile(String name, int spawnType)
	{
		String fileName;
		File spawned;
		
		// Name is the temp location, the file separator, "spwnd" and the given name, so each block
		// type reuses one fixed path.
		fileName = Drarania.getTempFileLocation(Drarania.getEnv()) + System.getProperty("file.separator") + "spwnd" + name;
		spawned = new File(fileName);

        // An old file is removed first so the block starts empty; an IOException on creation
        // returns null.
        if (spawned.exists())
            spawned.delete();
        
        try
		{
			spawned.createNewFile();
		}
		catch (IOException e)
		{
			return null;
		}

        spawned.deleteOnExit();
        
        Drarania.getLogger().println("ConfigurationPatcher: spawn file " + fileName);
        
        // Records the path for the matching getter; other spawn types record nothing.
        switch (spawnType)
        {
        	case (SPAWN_CAFILE):
        		this.caFile = fileName;
        		break;
        	case (SPAWN_CERTFILE):
        		this.certFile = fileName;
        		break;
        	case (SPAWN_KEYFILE):
        		this.keyFile = fileName;
        		break;
        }
        
        return spawned;
	}
	
	/**
	 * Null until a <cert> block has been spawned by processTemplate.
	 */
	public String getCertFileName()
	{
		return this.certFile;
	}
	
	public String getCAFileName()
	{
		return this.caFile;
	}

	public String getKeyFileName()
	{
		return this.keyFile;
	}
	
	/**
	 * Returns PROTO_TCP (0), PROTO_UDP (1) or UNDEFINED (-1) when no configuration string was
	 * processed.
	 */
	public int getProto()
	{
		return this.proto;
	}
}
