package com.weldero.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Extend the Java Property Resource Bundle to handle errors quietely
 *
 * This is the way to read and use properties files in this system
 */


public class PropertyResourceBundle extends ResourceBundle
    {
    /**
     * Null when no bundle was found for the base name. Every accessor checks for this before
     * delegating.
     */
    public java.util.PropertyResourceBundle fPRB = null;

    /**
     * Create an instance of PropertyResourceBundle for the default locale
     * @param propertiesFileBaseName might be "EmbeddedWebServer".
     */
    public PropertyResourceBundle(String propertiesFileBaseName)
        {
        try
            { // May throw MissingResourceException
            // The cast requires the base name to resolve to a properties-file bundle.
            fPRB = (java.util.PropertyResourceBundle)ResourceBundle.getBundle(propertiesFileBaseName);
            }
        catch (MissingResourceException e)
            {
            // The missing file is logged at level 2 and swallowed, so the object still works but
            // holds no keys.
            Log.log.write("Localized Resource File Missing. " + e.getLocalizedMessage(),2);
            fPRB = null;
            }
        }

     /**
     * Create an instance of PropertyResourceBundle for the given locale
     * @param propertiesFileBaseName might be "EmbeddedWebServer".
     * @param locale the locale of the bundle
     */
    public PropertyResourceBundle(String propertiesFileBaseName, Locale locale)
        {
        try {// May throw MissingResourceException
            fPRB = (java.util.PropertyResourceBundle)ResourceBundle.getBundle(propertiesFileBaseName, locale);
            }
        catch (MissingResourceException e)
            {
            Log.log.write("Localized Resource File Missing. " + e.getLocalizedMessage(),2);
            fPRB = null;
            }
        }

    protected Object handleGetObject(String key)
        {
        if (fPRB == null)
            return null;
        return fPRB.handleGetObject(key);
         }

    public Enumeration getKeys()
        {
        // With no bundle loaded this returns an empty enumeration.
        if (fPRB == null)
            return new java.util.Vector().elements();
        return fPRB.getKeys();
        }


    /**
     * Get the value for key. If there is an error (i.e. the key does not exist),
     * return "[" + key + "]".  Don't throw an error
     */
     public String getStringOrKey(String key)
        {
        // A missing key comes back bracketed, so "title" gives "[title]".
        String ret = "[" + key + "]";
        if (fPRB == null)
            return ret;
        try {
            ret = fPRB.getString(key);
            }
        catch (MissingResourceException e) {}
        return ret;
        }

    }
