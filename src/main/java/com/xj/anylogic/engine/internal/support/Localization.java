/*
 * Works out the UI locale once, from a language code read through ResourceLookup, and uses it to
 * list resource bundle names. The code is matched first against a fixed list of supported
 * languages and then against every locale the JVM knows. A code equal to defaultLanguage, or one
 * that matches nothing, leaves no resolved locale, and getLocale then falls back to the JVM
 * default. Resolving may also change the JVM and Swing default locales.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

@SuppressWarnings("javadoc")
public class Localization {

	// == Constants == //

	private static String baseName = new EncodedStrings(new long[]{7031826835264645599L, 7899570024561735058L,
			4254524092091217666L}).toString();

	/**
	 * baseName must stay declared above this field, because static fields initialize in textual
	 * order.
	 */
	public static final String BUNDLE_BASE = baseName + ResourceLookup.PATH_SUFFIX;

	private static String defaultLanguage = new EncodedStrings(new long[]{8884944559574345050L, -8979721482915811906L,
			1545222820086496209L, 7640861143215838350L}).toString();
	private static final String[] SUPPORTED_LANGUAGES = {
		new EncodedStrings(new long[]{6370453706437947423L, -6574424396292450939L}).toString(),
		new EncodedStrings(new long[]{-5797799414157483684L, -417254333815176470L}).toString(),
		new EncodedStrings(new long[]{24135028299187483L, 4814853505623583665L}).toString(),
		new EncodedStrings(new long[]{-8982925409960831558L, 5608094012810572575L}).toString(),
		new EncodedStrings(new long[]{6124315159069031446L, 5674848896876365353L}).toString()
	};
	private static volatile boolean initialized = false;
	private static Locale resolvedLocale = null;
	/**
	 * Captured at class load, before resolveLocale can change the JVM default.
	 */
	public static final Locale DEFAULT_LOCALE = Locale.getDefault();

	// == Methods == //

	public static Locale getLocale() {
		Locale locale = resolveLocale();
		if (locale == null)
			locale = Locale.getDefault();
		return locale;
	}

	private static Locale resolveLocale() {
		// Double-checked locking: initialized is volatile and is set after resolvedLocale, so a
		// thread that sees it true also sees the locale, and the lookup runs only once.
		if (!initialized)
			synchronized (Localization.class) {
				if (!initialized) {
					String language = ResourceLookup.getString(baseName, defaultLanguage);
					// The code is cut at the first '0' character, so de0 becomes de.
					int index = language.indexOf('0');
					if (index >= 0)
						language = language.substring(0, index);
					Locale newLocale = null;
					if (!defaultLanguage.equals(language)) {
						newLocale = findLocale(language, getSupportedLocales());
						if (newLocale == null)
							newLocale = findLocale(language, Locale.getAvailableLocales());
					}

					resolvedLocale = newLocale;
					initialized = true;
					// The default changes only when the language differs. If Locale.setDefault
					// throws, JComponent's default is set instead and the error is logged, along
					// with any error from that fallback.
					if (resolvedLocale != null && !resolvedLocale.getLanguage().equals(Locale.getDefault().getLanguage()))
						try {
							Locale.setDefault(resolvedLocale);
						} catch (Throwable t) {
							try {
								JComponent.setDefaultLocale(resolvedLocale);
							} catch (Throwable t2) {
								EngineSupport.logError(t2);
							}
							EngineSupport.logError(t);
						}
				}
			}
		return resolvedLocale;
	}

	private static Locale[] getSupportedLocales() {
		Locale[] locales = new Locale[SUPPORTED_LANGUAGES.length];
		for (int i = 0; i < SUPPORTED_LANGUAGES.length; ++i)
			locales[i] = new Locale(SUPPORTED_LANGUAGES[i]);
		return locales;
	}

	private static boolean isSupported(String lang) {
		for (String knownLang : SUPPORTED_LANGUAGES)
			if (knownLang.equals(lang))
				return true;
		return false;
	}

	/**
	 * Same lookup as resolveLocale, but with no caching and no change to the default locales.
	 */
	private static Locale resolveLocaleNoCache() {
		String language = ResourceLookup.getString(baseName, defaultLanguage);
		int index = language.indexOf('0');
		if (index >= 0)
			language = language.substring(0, index);
		if (!defaultLanguage.equals(language)) {
			Locale newLocale = findLocale(language, getSupportedLocales());
			if (newLocale == null)
				newLocale = findLocale(language, Locale.getAvailableLocales());
			return newLocale;
		}
		return null;
	}

	/**
	 * With no exact toString match, de_CH falls back to the first locale whose language is de; new
	 * Locale normalizes the language code before the comparison.
	 */
	private static Locale findLocale(String language, Locale[] availLocales) {
		for (Locale locale : availLocales)
			if (locale.toString().equals(language))
				return locale;

		// Locale.toString() is language + "_" + country; retry with the language part only
		int index = language.indexOf('_');
		String lang = index >= 0 ? language.substring(0, index) : language;
		language = new Locale(lang, "", "").getLanguage();

		for (Locale locale : availLocales) {
			if (locale.getLanguage().equals(language))
				return locale;
		}

		return null;
	}

	/**
	 * For name a.b.Msg, suffix .properties and locale de_CH, this yields a/b/Msg_de_CH.properties,
	 * a/b/Msg_de.properties and a/b/Msg.properties, most specific first.
	 */
	public static String[] getBundleCandidates(String name, String suffix) {
		name = name.replace('.', '/');
		Locale locale = getLocale();
		String localeName = locale.toString();
		List<String> candidates = new ArrayList<String>(4);
		do {
			candidates.add(new StringBuilder(name).append('_').append(localeName).append(suffix).toString());
			int index = localeName.lastIndexOf('_');
			if (index == -1)
				break;
			localeName = localeName.substring(0, index);
		} while (true);
		candidates.add(new StringBuilder(name).append(suffix).toString());
		return candidates.toArray(new String[candidates.size()]);
	}

	public static boolean isNonDefaultLanguage() {
		Locale locale = getLocale();
		// Uses the same encoded code as the second SUPPORTED_LANGUAGES entry and compares the
		// language parts only.
		Locale defLocale = new Locale(new EncodedStrings(new long[]{-5797799414157483684L, -417254333815176470L}).toString());
		return !locale.getLanguage().equals(defLocale.getLanguage());
	}

}
