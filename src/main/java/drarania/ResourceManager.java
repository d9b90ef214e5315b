/*
 * Caches UI images by name and wraps a translation engine that holds the current language. The
 * constructor loads the language packs first and then selects the starting language. The other
 * methods read or switch that language, or fetch an image, which is loaded from disk the first
 * time its name is asked for.
 */
package drarania;

import java.util.Hashtable;

import org.eclipse.swt.graphics.Image;

import drarania.util.lang.Language;
import drarania.util.lang.TranslationEngine;

/**
 * Holds the images of ui/ and the language packs of lib/ui/lang.
 */
public class ResourceManager extends Constant {

	/**
	 * Entries are never removed, so each name keeps one Image for the manager's life.
	 */
	private Hashtable<String, Image> images = new Hashtable<String, Image>();
	private TranslationEngine translationEngine = new TranslationEngine();

	public ResourceManager(String language) {
		translationEngine.initialize(DEFAULT_LANG_PACKS);
		translationEngine.setCurrentLanguage(language);
	}

	// Loads ui/<name>.png once and keeps it.
	public Image getImageResource(String name) {
		Image image = images.get(name);
		if (image == null) {
			image = new Image(Drarania.display, DEFAULT_UI_RESOURCES + "/" + name + ".png");
			images.put(name, image);
		}
		return image;
	}

	public Language getLanguage() {
		return translationEngine.getCurrentLanguage();
	}

	public Object[] getLanguages() {
		return translationEngine.getLanguages();
	}

	public void setLanguage(String langId) {
		translationEngine.setCurrentLanguage(langId);
	}
}
