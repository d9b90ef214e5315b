package drarania.util.lang;

/** 
 * 	This class is intended to follow drarania language file spec
 *	together with TranslationEngine being a DOM wrapper for the SAX parser 
 *	which takes care of the actual xml language config file parsing.
 */
public class Language {

	private Author author;
	private Messagemap messageMap;
	private String langId;
	private String nativeName;
	private String iso;
	
	/**
	 * Package-private, so instances are created inside this package, for example by the SAX parser
	 * in TranslationEngine.
	 */
	Language() {}
	
	public void setAuthor(Author a){
		author = a;
	}
	
	public void setLangId(String id){
		langId = id;
	}
	
	public void setNativeName(String d){
		nativeName = d;
	}
	
	public void setIso(String s){
		iso =  s;
	}
	
	public String getLangId() {
		return langId;
	}
	
	public String getNativeName() {
		return nativeName;
	}
	
	public String getIso() {
		return iso;
	}
	
	public Author getAuthor() {
		return author;
	}
	
	public Messagemap getMessagemap() {
		return messageMap;
	}
	
	public void setMessagemap(Messagemap map) {
		messageMap = map;
	}
	
	public String getMainMenuText(String key){
		String s = messageMap.mainMenu.get(key);
		// the default language has no other to fall back to
		if (s == null && !(this instanceof DefaultLanguage)) {
			Language l = new DefaultLanguage();
			s = l.getMainMenuText(key);
		}
		// A key missing from both maps is returned as its own text, so the result is never null.
		if (s == null)
			s = key;
		return s;
	}
	
	public String getTrayMenuText(String key){
		String s = messageMap.trayMenu.get(key);
		// the default language has no other to fall back to
		if (s == null && !(this instanceof DefaultLanguage)) {
			Language l = new DefaultLanguage();
			s = l.getTrayMenuText(key);
		}
		if (s == null)
			s = key;
		return s;
	}	
	
	public String getStringsText(String key){
		String s = messageMap.strings.get(key);
		// the default language has no other to fall back to
		if (s == null && !(this instanceof DefaultLanguage)) {
			Language l = new DefaultLanguage();
			s = l.getStringsText(key);
		}
		if (s == null)
			s = key;
		
		// This runs after the fallback, so it also applies to a returned key. A value written as
		// a\nb in the file becomes two lines.
		s = s.replace("\\n", "\n");
		return s;
	}
	
}
