/*
 * Resolves localized strings for the current thread's locale, keeping one XMLResource per locale
 * in a shared table that is filled on first use. When a key is missing for a non-US locale, the
 * lookup is retried once in US English. The locale is held in an inheritable thread-local, so
 * threads started after setLocale start with their parent's setting.
 */
package com.intel.console.server.infrastructure.resource;

import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;

public class ConsoleResource {

    protected static Hashtable<Locale, ResourceFeeder> feederTable = new Hashtable<Locale, ResourceFeeder>();
    protected static InheritableThreadLocal<Locale> currThreadLocale = new InheritableThreadLocal<Locale>();

    static {
        // This runs once, on the thread that loads the class, so other threads start with null,
        // which getMessage treats as Locale.US.
        currThreadLocale.set(Locale.US);
    }

    public static String getMessage(String key) {
        Locale currentLocale = currThreadLocale.get();

        if (currentLocale == null) {
            currentLocale = Locale.US;
        }

        try {
            return getMessage(key, currentLocale);
        } catch (MissingResourceException e) {
            // The retry happens only once; if the US table also lacks the key, that second
            // MissingResourceException reaches the caller.
            if(currentLocale != Locale.US)
                return getMessage(key, Locale.US);
            else
                throw e;
        }
    }

    public static String getMessage(String key, Locale locale) {
        // A feeder is built and cached the first time a locale is asked for, and that cached
        // instance answers every later call for the same locale.
        ResourceFeeder feeder = feederTable.get(locale);
        if (feeder == null) {

            //currently only XML based resource feeders are supported
            feeder = new XMLResource(locale);
            feederTable.put(locale, feeder);
        }

        return feeder.getString(key);
    }

    public static Locale getLocale() {
        return currThreadLocale.get();
    }

    /**
     * A null locale throws NullPointerException on getLanguage; any other locale is stored
     * unchanged unless it matches the zh/HANS/CN combination tested below.
     */
    public static void setLocale(Locale locale) {
        Locale tmpLocale = locale;

        // a zh_HANS_CN locale is mapped to Locale.CHINA
        if(locale.getLanguage().equalsIgnoreCase("zh") && locale.getCountry().equalsIgnoreCase("HANS") &&
            locale.getDisplayVariant().equalsIgnoreCase("CN"))
            tmpLocale = Locale.CHINA;

        currThreadLocale.set(tmpLocale);
    }
}
