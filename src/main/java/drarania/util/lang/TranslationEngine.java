/*
 * Reads every file in a language folder through a SAX handler that builds a Language on a stack,
 * registers each under its lang name, and answers menu and string lookups from the selected
 * language. The constructor registers a DefaultLanguage under "default" and selects it, so lookups
 * work before initialize is called. Initialize then adds the parsed languages, and
 * setCurrentLanguage picks one by name. A failure in one file is printed and that file skipped,
 * leaving languages already added in place.
 */
package drarania.util.lang;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/** 
 * 	 This class is a SAX parser diffied with a tiny DOM wrapper
 * 	 to insulate SAX parsing inconveniences like reverse flow 
 *   and no tree while parsing from the API consumer.
 */

public class TranslationEngine
{		
	/**
	 * Keyed by the name attribute of each file's lang element; a later file with the same name
	 * replaces the earlier entry, and a file named "default" would replace the built-in one.
	 */
	Hashtable<String,Language> languages;
	
	/**
	 * Only the String overload updates this name; selecting by Language object leaves it as it
	 * was.
	 */
	String currentLangName;
	Language currentLang; 	

	public void setCurrentLanguage(String l_t)
	{		
		if (l_t != null)
		{
			// a language that was not loaded falls back to the default
			if ( !l_t.equals("English") && languages.containsKey(l_t) ) {
				currentLang = languages.get(l_t);
				currentLangName = l_t;
			} else {
				currentLang = languages.get("default");
				currentLangName = "default";
			}			
		}
		else 
		{
			currentLang = languages.get("default");
			currentLangName = "default";			
		}	
	}
	
	/**
	 * A null argument keeps the previous selection, and the given language need not be registered
	 * in the table.
	 */
	public void setCurrentLanguage(Language _clang)
	{		
		if (_clang != null)
		{
			currentLang = _clang;
		}
	}	
		
	
	public Language getCurrentLanguage()
	{
		return currentLang;
	}
	
	
	private void initializeInternal(String path) throws Exception 
	{
	InputSource src;
	XMLReader reader;
	File targetDir;
	Language lang;
	SaxLanguageParser parser;
	
		lang = null;
		targetDir = new File(path);
		
		System.out.println("parsing language configs...");
		// If path is not a readable directory, list() returns null and the loop throws
		// NullPointerException, which both public initialize methods catch.
		for (int i = 0; i < targetDir.list().length; i++) {
			String targetFile = targetDir.getPath() + "/" + targetDir.list()[i];
			
			File fl = new File(targetFile);
			// Throwing here stops the loop, so the files after this one are not read, while
			// languages added so far stay registered.
			if (!fl.exists()) {
				System.out.println("failed to initialize TranslationEngine, check out the path: " + 
						path + "\n" + "fall back to DefaultLanguage (en)");
				throw new NullPointerException();
			}

			
			// Each file gets a fresh handler and reader, so no parse state carries over. Malformed
			// XML, or a file with no lang element (getLanguage returns null, so getLangId throws),
			// is caught below and the loop moves on.
			try (FileInputStream in = new FileInputStream(fl)) {
				src = new InputSource(in);
				parser = new SaxLanguageParser();
				
				reader = XMLReaderFactory.createXMLReader( "com.sun.org.apache.xerces.internal.parsers.SAXParser" );
				// language files must not pull in external entities
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setContentHandler(parser);
				reader.parse(src);
				
				// The handler sets its language only when the closing lang tag is reached.
				lang = parser.getLanguage();
				languages.put(lang.getLangId(), lang); 
				
				System.out.println("added language config: " + lang.getLangId() + ": " + 
						lang.getNativeName() + " (" + lang.getIso() + ")");
				
			} catch (Exception ex) {
				System.err.println("Exception: " + ex);
				ex.printStackTrace();				
			}
			
		}		
	}
	   	
	/** 
	 * A method to start parsing language files as SAX stream
	 * @param path - where language configs located
	 */
	public void initialize(String path)
	{
		// Both exception types are caught and only have their stack trace refilled, so nothing is
		// printed here and the caller cannot tell whether loading stopped early.
		try {
			initializeInternal(path);
		} catch (NullPointerException ex) {
			ex.fillInStackTrace();
		} catch (Exception ex) {
			ex.fillInStackTrace();
		}
	}
	
	/** 
	 * An initialize alias that parses the language files
	 * from the default lang folder.
	 */
	public void initialize()
	{
		try {
			initializeInternal( "lib/ui/lang" );
		} catch (NullPointerException ex) {
			ex.fillInStackTrace();
		} catch (Exception ex) {
			ex.fillInStackTrace();
		}
	}

	/** 
	 * Registers the built-in default language and selects it.
	 */	
	public TranslationEngine()
	{		
		// The table must exist before setCurrentLanguage runs, because that method reads from it.
		languages = new Hashtable<String,Language>();
			
		languages.put("default", new DefaultLanguage());
		// first language which should be set up prior to any 
		// default replace keys can arrive
		setCurrentLanguage("default");	
	}
			
	/**
	 * Hashtable order is unspecified, and the built-in default language is included.
	 */
	public Object[] getLanguages() {
		return languages.values().toArray();
		
	}
	
	public String getMainMenuText(String key) {
		return currentLang.getMainMenuText(key);		
	}
	
	public String getTrayMenuText(String key) {
		return currentLang.getTrayMenuText(key);
	}	
	
	public String getStringsText(String key) {
		return currentLang.getStringsText(key);
	}

	/**
	 * The stack holds a mix of Language, Author, Messagemap, Hashtable, LocalizedResource and
	 * StringBuffer objects; each closing tag pops the object its opening tag pushed and attaches
	 * it to whatever is now on top, so the casts rely on files nesting lang, then author or
	 * messagemap, then sections, then items.
	 */
	private class SaxLanguageParser extends DefaultHandler
	{	
		private Language language;		
		/**
		 * True only while the top of the stack is a StringBuffer for an element that carries text.
		 */
		private boolean isStackReady;
		private Stack stack;		
		private Locator locator;
			
		
		public SaxLanguageParser()
		{
			stack = new Stack();			
			isStackReady = false;			
		}
		
		
		public Language getLanguage()
		{
			return language;  		
		}
				
		public void setDocumentLocator(Locator loc)
		{
			locator = loc;
		}
		
		
		/**
		 * 	Intercept elements to this method in order to start forming a certain DOM-like stack
		 */
		public void startElement(String uri, String localName, String qName, Attributes attr)
		{
			// Cleared first so whitespace between structural tags is not appended; only the
			// text-carrying elements below set it back to true.
			isStackReady = false;
			
			// Missing attributes become "unknown", so a file with no name attribute registers
			// under the key "unknown".
			if (localName.equals("lang"))
			{	
				stack.push(new Language());				
				String value =  resolveAttribute(uri, "iso", attr, "unknown");
				((Language) stack.peek()).setIso(value);				
				value =  resolveAttribute(uri, "nativename", attr, "unknown");
				((Language) stack.peek()).setNativeName(value);
				value =  resolveAttribute(uri, "name", attr, "unknown");
				((Language) stack.peek()).setLangId(value);
			}					
			else if (localName.equals("author"))
			{	
				stack.push(new Author());				
			}
			else if (localName.equals("messagemap"))
			{
				stack.push(new Messagemap());				
			}
			else if (localName.equals("traymenu"))
			{				
				stack.push(new Hashtable<String,String>());							
			}	
			else if (localName.equals("mainmenu"))
			{	
				// Pushes the section table, then a resource for the section's own id and trans,
				// whose pair is already stored in the table; nested items see this resource on
				// top.
				stack.push(new Hashtable<String,String>());
				String value =  resolveAttribute(uri, "id", attr, "unknown");				
				LocalizedResource lr = new LocalizedResource();
				lr.setKey(value);
				value =  resolveAttribute(uri, "trans", attr, "unknown");
				lr.setString(value);
				((Hashtable) stack.peek()).put(lr.getKey(), lr.getString());
				stack.push(lr);
			}
			else if (localName.equals("strings"))
			{	
				stack.push(new Hashtable<String,String>());
			}
			else if (localName.equals("item"))
			{	String value =  resolveAttribute(uri, "id", attr, "unknown");
				
				// Items inside a mainmenu get its id as a prefix: mainmenu id "file" with item id
				// "open" gives key "file.open".
				if (stack.peek() instanceof LocalizedResource) {
					value = ((LocalizedResource) stack.peek()).getKey() + "." + value;	
				}
				
				stack.push(new LocalizedResource());
				((LocalizedResource) stack.peek()).setKey(value);
				stack.push(new StringBuffer());
				isStackReady = true;
			}	
			else if (localName.equals("nickname")) {
				stack.push(new StringBuffer());
				isStackReady = true;
			}
			else if (localName.equals("name")) {
				stack.push(new StringBuffer());
				isStackReady = true;
			}
			else if (localName.equals("email")) {
				stack.push(new StringBuffer());
				isStackReady = true;
			}
			else if (localName.equals("date")) {
				stack.push(new StringBuffer());
				isStackReady = true;
			}
			else if (localName.equals("other")) {
				stack.push(new StringBuffer());
				isStackReady = true;
			}								
			
		}
			
				
		public void endElement(String uri, String localName, String qName)
		{			
			// Every closing tag pops once; tags not handled here end in the last branch, which
			// pushes the object back, leaving the stack unchanged.
			Object defer = stack.pop();
			Object cont = null;		
			isStackReady = false;
			
			if (localName.equals("lang"))
			{	
				language = (Language) defer;
			}				
			else if (localName.equals("author"))
			{	
				((Language) stack.peek()).setAuthor((Author) defer);
			}
			else if (localName.equals("nickname")) {
				((Author) stack.peek()).setNickName(defer.toString());
			}
			else if (localName.equals("name")) {
				((Author) stack.peek()).setName(defer.toString());
			}
			else if (localName.equals("email")) {
				((Author) stack.peek()).setEmail(defer.toString());
			}
			else if (localName.equals("date")) {
				((Author) stack.peek()).setDate(defer.toString());
			}
			else if (localName.equals("other")) {
				((Author) stack.peek()).setOther(defer.toString());
			}						
			else if (localName.equals("messagemap"))
			{				
				((Language) stack.peek()).setMessagemap((Messagemap) defer);			
			}
			else if (localName.equals("traymenu"))
			{	cont = stack.peek();
				((Messagemap) cont).trayMenu = (Hashtable<String,String>) defer;			
			}
			else if (localName.equals("mainmenu"))
			{	defer = stack.pop();
				// Two pops were needed: the first took the section's own resource, this one the
				// table beneath it.
				cont = stack.peek();
				if ( ((Messagemap) cont).mainMenu == null ) {
					((Messagemap) cont).mainMenu = (Hashtable<String,String>) defer;
				} else if ( ((Messagemap) cont).mainMenu != null && 
						!((Messagemap) cont).mainMenu.isEmpty() ) {					
					// Entries from an earlier mainmenu section are copied into the new table, so
					// sections merge; on a duplicate key the earlier section's value wins.
					Enumeration<String> keys = ((Messagemap) cont).mainMenu.keys();						
					while (keys.hasMoreElements()) {
						String key = keys.nextElement();
						((Hashtable<String,String>) defer).put( key, ((Messagemap) cont).mainMenu.get(key) );
					}
					((Messagemap) cont).mainMenu = (Hashtable<String,String>) defer;
				} else {
					((Messagemap) cont).mainMenu = (Hashtable<String,String>) defer;
				}
			}	
			else if (localName.equals("strings")) {
				// Unlike mainmenu, a second strings or traymenu section replaces the first
				// entirely.
				cont = stack.peek();
				((Messagemap) cont).strings = (Hashtable<String,String>) defer;
			}
			else if (localName.equals("item")) {				
				((LocalizedResource) stack.peek()).setString(defer.toString());	
				// After the buffer is popped and its text stored, the resource itself is popped.
				// If a mainmenu resource is now on top, the target table sits one below it: with
				// the stack Language, Messagemap, Hashtable, resource, lastIndexOf gives 3, and
				// index 2 is the table.
				defer = stack.pop();
				// this is tricky for we have at least two possible levels of hash items

				if (stack.peek() instanceof LocalizedResource) {
					((Hashtable<String,String>) stack.get( stack.lastIndexOf(stack.peek()) - 1 ) ).
						put(((LocalizedResource) defer).getKey(), ((LocalizedResource) defer).getString());
				} else {
					((Hashtable<String,String>) stack.peek()).
						put(((LocalizedResource) defer).getKey(), ((LocalizedResource) defer).getString());
				}					
			} else {				
				stack.push(defer);
			}
		}
		
		
		/**
		 * A parser may split one element's text over several calls, so chunks are appended rather
		 * than set.
		 */
		public void characters(char[]data, int start, int length ) 
		{	
			if (isStackReady) {				
				((StringBuffer) stack.peek()).append(data, start, length);
			}
			
		}
		
		
		
		/**
		 * Looks the attribute up by the element's namespace uri and its name; an absent attribute
		 * yields the given default.
		 */
		private String resolveAttribute(String uri, String localName, Attributes attrs, String defaultValue )
		{
			String value = attrs.getValue(uri, localName);
			return (value != null) ? value : defaultValue;
		}
		
	}
	
}
