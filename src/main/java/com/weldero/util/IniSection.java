package com.weldero.util;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class provides a model of a section of an ini file. It has a
 * mapping between key and value, and simply presents them to a
 * consumer.
 */
public class IniSection implements Serializable
{
    protected String fName;
    protected String fNameDisplay;
    /**
     * Keys are stored lowercased, so every lookup must lowercase its key too. Values are never
     * null because set and setInitial reject null.
     */
    protected Hashtable fValues;
    /**
     * Holds each key in the spelling and position of its first set. There is one entry per
     * distinct lowercased key, so its size is the section's entry count.
     */
    protected Vector fOriginalKeysInOrder;

    /**
     * Base directory that makeAbsolutePath joins relative paths onto.
     */
    protected String fRelativePath;

    public String getRelativePath()
    {
        return fRelativePath;
    }

    /**
     * @return the name of the section.
     */
    public String getName()
    {
        return fName;
    }

    /**
     * Default constructor where sections have a relative path of the current
     * directory "."
     * @param section the name of the section
     */
    public IniSection(String section)
    {
        this(section, ".");
    }

    /**
     * Full constructor with a section and a relative path.
     * @param section the name of the section
     * @param relativePath the path to use when resolving relative paths
     */
    public IniSection(String section, String relativePath)
    {
        fName = section;
        // Bracketed header printed by write and shown in access logging.
        fNameDisplay = "[" + fName + "]";
        fRelativePath = relativePath;
        fValues = new Hashtable();
        fOriginalKeysInOrder = new Vector();
    }

    /**
     * Write this file (as it was passed in)
     * @param out the output stream
     */
    public void write(PrintStream out)
    {
        // the file contents as read in
        out.println(fNameDisplay);
        // Iterates the ordered list rather than the map so output keeps insertion order and
        // original spelling. Values are fetched by lowercased key, so a key re-set with different
        // case prints its first spelling with the latest value.
        for (Iterator iter = fOriginalKeysInOrder.iterator(); iter.hasNext();)
        {
            String key = (String) iter.next();
            out.print(key);
            out.print("=");
            out.print(fValues.get(key.toLowerCase()));
            out.println();
        }
    }

    /**
     * Find a count of how many entries are in the section.
     * @return the number of (key, value) entry pairs in the section.
     */
    public int size()
    {
        // Counts distinct keys ignoring case, since the list gains an entry only for a key not yet
        // present.
        return fOriginalKeysInOrder.size();
    }

    /**
     * Clones an IniSection object.
     */
    public Object clone()
    {
        // The one-argument constructor sets the relative path to "."; it is overwritten below.
        // fNameDisplay is built by the constructor from the same name.
        IniSection retVal = new IniSection(this.fName);
        retVal.fName = this.fName;
        retVal.fRelativePath = this.fRelativePath;
        // Copies entries into a new table so that set on the clone does not change this section's
        // values.
        retVal.fValues = (Hashtable) this.cloneValues();
        // Vector clone gives a separate list holding the same immutable String keys.
        retVal.fOriginalKeysInOrder = (Vector) this.fOriginalKeysInOrder.clone();
        return retVal;
    }

    /**
     * Builds a separate Hashtable with new String copies of each key and value. Keys stay
     * lowercased as stored.
     */
    protected Object cloneValues()
    {
        Hashtable retVal = new Hashtable();
        Set entries = this.fValues.entrySet();

        for (Iterator iter = entries.iterator(); iter.hasNext();)
        {
            Map.Entry e = (Map.Entry) iter.next();
            retVal.put(new String((String) e.getKey()), new String((String) e.getValue()));
        }
        return retVal;
    }

    /**
     * Just describe the key
     * @param key the key to describe
     * @return a description of the key
     */
    protected String describeKey(String key)
    {
        return "section (" + fName + ") key (" + key + ")";
    }

    /**
     * Create a description of a key and value
     * @param key the key to use
     * @param value the value to use
     * @return a description of the key value pair, and section used for display.
     */
    protected String describeKey(String key, int value)
    {
        return describeKey(key, Integer.toString(value));
    }

    /**
     * Create a description of a key and value
     * @param key the key to use
     * @param value the value to use
     * @return a description of the key value pair, and section used for display.
     */
    protected String describeKey(String key, long value)
    {
        return describeKey(key, Long.toString(value));
    }

    /**
     * Create a description of a key and value
     * @param key the key to use
     * @param value the value to use
     * @return a description of the key value pair, and section used for display.
     */
    protected String describeKey(String key, String value)
    {
        return "section (" + fName + ") key (" + key + ") value (" + value + ")";
    }

    /**
     * Take a string and convert it to an integer.
     * @param key the key we are looking for for error reporting
     * @param value the value to convert (should not be null)
     * @return the integer version of value
     * @throws SearchRuntimeException if the value cannot be converted
     */
    protected int toInteger(String key, String value)
    {
        try
        {
            // Callers pass only values already checked for null. Trimming lets " 42 " parse as 42.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            // The cause is kept on the wrapped exception, and the message names section, key and
            // raw value.
            throw new SearchRuntimeException("Could not convert " + describeKey(key, value)
                    + " into an integer.", e, 1);
        }
    }

    /**
     * Take a string and convert it to a long.
     * @param key the key we are looking for for error reporting
     * @param value the value to convert (should not be null)
     * @return the long version of value
     * @throws SearchRuntimeException if the value cannot be converted
     */
    protected long toLong(String key, String value)
    {
        try
        {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new SearchRuntimeException("Could not convert " + describeKey(key, value)
                    + " into a long.", e, 1);
        }
    }

    /**
     * Take a string and convert it to a float.
     * @param key the key we are looking for for error reporting
     * @param value the value to convert (should not be null)
     * @return the float version of value
     * @throws SearchRuntimeException if the value cannot be converted
     */
    protected float toFloat(String key, String value)
    {
        try
        {
            return Float.parseFloat(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new SearchRuntimeException("Could not convert " + describeKey(key, value)
                    + " into an float.", e, 1);
        }
    }

    /**
     * Convert a given value to a boolean. This looks for true or false, in any
     * case.
     * 
     * @param key the key used for error reporting
     * @param value the value to convert to
     * @return the boolean value
     */
    protected boolean toBoolean(String key, String value)
    {
        // A null value falls through to the exception below rather than defaulting.
        if (value != null)
        {
            value = value.trim();
            // Only "true" and "false", in any case, are accepted after trimming. "yes" or "1"
            // throw.
            if (value.equalsIgnoreCase("true"))
                return true;
            if (value.equalsIgnoreCase("false"))
                return false;

        }
        throw new SearchRuntimeException("Could not convert " + describeKey(key, value)
                + " into a boolean.", 1);
    }

    /**
     * Get a String value or null if there is no mapping for that value in the section.
     * @param key the key to check in the section
     * @return the value corresponding to the key, or null if not there.
     */
    public String getStringOrNull(String key)
    {
        // Rejected here because the lookup below lowercases the key.
        if (key == null)
        {
            throw new SearchRuntimeException("Attempted to retrieve with a null key from ini file", 1);
        }
        // Lowercased so lookups ignore case: "Port", "PORT" and "port" find the same entry.
        String value = (String) fValues.get(key.toLowerCase());
        // Checked first so the log message is built only when the log level is 5 or more.
        if (Log.log.logLevel >= 5)
        {
            Log.log.write("Ini access: " + fNameDisplay
                    + " " + key
                    + (value == null ? " undefined" : "=" + value), 5);
        }
        return value;
    }

    /**
     * Get a String value, using the given default if no mapping for the
     * key is found.
     * @param key the key to check in the section
     * @param def the default to use if there is no mapping for key
     * @return the value corresponding to key, or def if key not found
     */
    public String getString(String key, String def)
    {
        String value = getStringOrNull(key);

        if (value == null)
        {
            return def;
        }
        else
        {
            return value;
        }
    }

    /**
     * Get a String value, throwing if the key is not found
     * @param key the key to check in the section
     * @return the value corresponding to key
     * @throws SearchRuntimeException if the value is not found for key
     */
    public String getNonNullString(String key)
    {
        String value = getStringOrNull(key);

        if (null == value)
        {
            throw new SearchRuntimeException(describeKey(key) + " not found in ini file.", 1);
        }
        else
        {
            return value;
        }
    }

    /**
     * Get a String value, using the given default if no mapping for the
     * key is found.
     * @param key the key to check in the section
     * @param def the default to use if there is no mapping for key
     * @return the value corresponding to key, or def if key not found
     */
    public String getNonNullString(String key, String def)
    {
        String value = getStringOrNull(key);

        if (null == value)
        {
            return def;
        }
        else
        {
            return value;
        }
    }

    /**
     * This finds an integer value for the given key, throwing if the value cannot be
     * converted into an integer, or if the key is not found (a runtime exception).
     * @param key the key to search for
     * @return the integer value for key
     * @throws SearchRuntimeException whenever there is no such key or it is not an integer.
     */
    public int getIntegerValue(String key)
    {
        String value = getNonNullString(key);
        return toInteger(key, value);
    }

    /**
     * This finds an integer value for the given key, but if the key is not found
     * we return the given default. A runtime exception is throw if the value
     * cannot be converted into an integer.
     * @param key the key to search for
     * @return the integer value for key or def if nothing found
     * @throws SearchRuntimeException if the value cannot be converted to an integer.
     */
    public int getIntegerValue(String key, int def)
    {
        String value = getStringOrNull(key);

        if (value == null)
        {
            return def;
        }
        else
        {
            return toInteger(key, value);
        }
    }

    /**
     * Get a positive value for the key.
     * @param key the key to search for
     * @return the positive integer value
     * @throws SearchRuntimeException whenever there is no such key or it is not positive.
     */
    public int getPositiveInteger(String key)
    {
        int value = getIntegerValue(key);

        // Zero passes this check; only negative numbers are rejected. getNonZeroPositiveInteger
        // also rejects zero.
        if (value < 0)
        {
            throw new SearchRuntimeException(describeKey(key, value) + " is not a positive number.", 1);
        }
        else
        {
            return value;
        }
    }

    /**
     * Get a positive value for the key.
     * @param key the key to search for
     * @param def the default if there is no such value
     * @return the positive integer value or default if not found
     * @throws SearchRuntimeException whenever it not a positive number.
     */
    public int getPositiveInteger(String key, int def)
    {
        String value = getStringOrNull(key);

        // An empty value also yields the default here. In the other defaulted getters an empty
        // value reaches the converter and throws.
        if (value == null || value.length() == 0)
        {
            return def;
        }
        else
        {
            int ivalue = toInteger(key, value);
            if (ivalue < 0)
            {
                throw new SearchRuntimeException(describeKey(key, value) + " is not a positive number.", 1);
            }
            else
            {
                return ivalue;
            }
        }
    }

    /**
     * Get a positive value for the key (that is non-zero as well).
     * @param key the key to search for
     * @return the positive integer value
     * @throws SearchRuntimeException whenever there is no such key or it is not positive (or is zero).
     */
    public int getNonZeroPositiveInteger(String key)
    {
        int value = getIntegerValue(key);

        if (value <= 0)
        {
            throw new SearchRuntimeException(describeKey(key, value) + " is not a non zero positive number.", 1);
        }
        else
        {
            return value;
        }
    }

    /**
     * Get a positive value for the key (that is non-zero as well).
     * @param key the key to search for
     * @param def value of default if nothing found
     * @return the positive integer value or default if not found
     * @throws SearchRuntimeException whenever there it is not a non zero positive integer
     */
    public int getNonZeroPositiveInteger(String key, int def)
    {
        String value = getStringOrNull(key);

        // Only a missing key gives the default. An empty or blank value reaches toInteger and
        // throws.
        if (value == null)
        {
            return def;
        }
        else
        {
            int ivalue = toInteger(key, value);
            if (ivalue <= 0)
            {
                throw new SearchRuntimeException(describeKey(key, value) + " is not a non zero positive number.", 1);
            }
            else
            {
                return ivalue;
            }
        }
    }

    /**
     * Return an integer readin associated with key in the given range.
     * @param key the key to check
     * @param lower the inclusive lower bound
     * @param higher the inclusive higher bound
     * @return the value for key such that lower &lt;= value &lt;= higher
     */
    public int getIntegerInInclusiveRange(String key, int lower, int higher)
    {
        int value = getIntegerValue(key);

        // Both bounds are inclusive: with lower 1 and higher 10, the values 1 and 10 pass while 0
        // and 11 throw.
        if (value >= lower && value <= higher)
        {
            return value;
        }
        else
        {
            throw new SearchRuntimeException(describeKey(key, value) + " is not in range ["
                    + lower
                    + ","
                    + higher
                    + "].", 1);
        }
    }

    /**
     * Return an optional integer readin associated with key in the given range (where key is not required).
     * @param key the key to check
     * @param lower the inclusive lower bound
     * @param higher the inclusive higher bound
     * @param def the default to use if key is not set
     * @return the value for key such that lower &lt;= value &lt;= higher or the default
     * 
     * @throws SearchRuntimeException if the value is outside of the range, or it cannot be converted to an integer.
     */
    public int getIntegerInInclusiveRange(String key, int lower, int higher, int def)
    {
        String value = getStringOrNull(key);
        if (value == null)
            return def;
        // The default is returned unchecked, so it may lie outside the range.
        int ivalue = toInteger(key, value);

        if (ivalue >= lower && ivalue <= higher)
        {
            return ivalue;
        }
        else
        {
            throw new SearchRuntimeException(describeKey(key, value) + " is not in range ["
                    + lower
                    + ","
                    + higher
                    + "].", 1);
        }
    }

    /**
     * This finds an long value for the given key, throwing if the value cannot be
     * converted into a long, or if the key is not found (a runtime exception).
     * @param key the key to search for
     * @return the long value for key
     * @throws SearchRuntimeException whenever there is no such key or it is not a long.
     */
    public long getLongValue(String key)
    {
        String value = getNonNullString(key);
        return toLong(key, value);
    }

    /**
     * This finds an long value for the given key, but if the key is not found
     * we return the given default. A runtime exception is throw if the value
     * cannot be converted into a long.
     * @param key the key to search for
     * @return the long value for key or default if not found
     * @throws SearchRuntimeException if the value cannot be converted to a long.
     */
    public long getLongValue(String key, long def)
    {
        String value = getStringOrNull(key);
        if (value == null)
            return def;
        else
            return toLong(key, value);
    }

    /**
     * Get a non zero positive long for the key.
     * @param key the key to search for
     * @return the non zero positive long value
     * @throws SearchRuntimeException whenever there is no such key or it is not a non-zero positive long.
     */
    public long getNonZeroPositiveLong(String key)
    {
        long value = getLongValue(key);

        // Zero is rejected as well as negative values.
        if (value <= 0)
        {
            throw new SearchRuntimeException(describeKey(key, value) + " is not a positive number.", 1);
        }
        else
        {
            return value;
        }
    }

    /**
     * Retrieve a positive floating point value that is optional and in a given range.
     * 
     * @param key the key to examine
     * @param lower the lower bound
     * @param higher the higher bound
     * @return the value or the default if not present
     * @throws SearchRuntimeException if not in the given range.
     */
    public float getPositiveFloatValueInInclusiveRange(String key, float lower, float higher, float def)
    {
        String value = getStringOrNull(key);
        if (value == null)
            return def;
        float fvalue = toFloat(key, value);

        // Only the given range is checked, with both bounds inclusive. With lower 0.0 and higher
        // 1.0, the values 0.0 and 1.0 pass. The default returned above is not range-checked.
        if (fvalue < lower || fvalue > higher)
            throw new SearchRuntimeException(describeKey(key, value) + " is not in range ["
                    + lower
                    + ","
                    + higher
                    + "].", 1);
        return fvalue;
    }

    /**
     * Extracts a boolean value from the given key, throwing a runtime exception
     * if the key cannot be found, or it cannot be converted into a boolean.
     * 
     * @param key the key to check
     * @return the boolean value.
     */
    public boolean getBoolean(String key)
    {
        String value = getNonNullString(key);
        return toBoolean(key, value);
    }

    /**
     * Extracts a boolean value from the given key, throwing a runtime exception
     * if the key cannot be converted into a boolean.
     *
     * @param key the key to check
     * @return the boolean value.
     */
    public boolean getBoolean(String key, boolean def)
    {
        String value = getStringOrNull(key);
        if (value == null)
        {
            return def;
        }
        else
        {
            return toBoolean(key, value);
        }
    }

    /**
     * Get a path (where there is no normalization happening). This is a String
     * version of getting a given path, but with whitespace having been
     * removed.
     * 
     * @param key the key to use the get the path
     * @return the path for the given key (without whitespace at the start or
     *         end) or null if there is no such key.
     */
    public String getPath(String key)
    {
        String value = getStringOrNull(key);
        if (value != null)
            value = value.trim();
        return value;
    }

    /**
     * Make path absolute if possible. Based on the current path, calculate and
     * return (in a canonical form) the absolute path.
     *
     * @param path the path to resolve
     * @return the path as an absolute path.
     */
    public String makeAbsolutePath(String path) throws IOException
    {
        if (path == null)
            return null;
        File aFile = new File(path);

        // An already absolute path is returned as given, without canonicalization.
        if (aFile.isAbsolute())
            return path;

        // Since it is not absolute, it isn't in the current directory. Hence, we must
        // have a path. This means that it is of the form <driveLetter>:\<path> or starts
        // with a '\' (or a '/'). In this case, it is absolute, but on another
        // drive (or root of this drive).
        if (path.length() > 0)
        {
            char c = path.charAt(0);

            if (c == '\\' || c == '/')
            {
                // Since it starts with a \ or /, we can just return the canonical path
                return aFile.getCanonicalPath();
            }
        }
        // Finally, the string looks like <path>
        // We can do the transformation to make it absolute starting at the relative path
        // we used to load the files.
        aFile = new File(this.fRelativePath + File.separator + path);
        // Example: relative path "conf" and path "index" give the canonical form of "conf", a
        // separator, then "index". If the relative path is itself relative, it resolves against
        // the process working directory. An empty path yields the canonical relative directory
        // itself.
        return aFile.getCanonicalPath();

    }

    /**
     * Get a path (where there is no normalization happening). This is a String
     * version of getting a given path.
     * 
     * @param key the key to use the get the path
     * @return the path for the given key (without whitespace at the start or
     *         end) or null if there is no such key.
     */
    public String getPathOrNull(String key)
    {
        String value = getPath(key);
        if (value == null)
            return null;
        try
        {
            // Canonicalization can throw IOException, which is rethrown unchecked naming the key
            // and value.
            return makeAbsolutePath(value);
        }
        catch (IOException e)
        {
            throw new SearchRuntimeException("Could not convert " + describeKey(key, value)
                    + " to a path.");
        }
    }

    /**
     * Get a path (where there is no normalization happening). This is a String
     * version of getting a given path.
     * 
     * @param key the key to use the get the path
     * @param def the default value
     * @return the path for the given key or the default value
     */
    public String getPath(String key, String def)
    {
        String value = getPath(key);
        if (value == null)
        {
            try
            {
                // The default goes through the same resolution as a stored value. A null default
                // returns null.
                return makeAbsolutePath(def);
            }
            catch (IOException e)
            {
                throw new SearchRuntimeException("Could not convert default value (" + def + ") to a path.");
            }
        }
        else
        {
            try
            {
                return makeAbsolutePath(value);
            }
            catch (IOException e)
            {
                throw new SearchRuntimeException("Could not convert "
                        + describeKey(key, value)
                        + " to a path.");
            }
        }
    }

    /**
     * Get a path (where there is no normalization happening). This
     * is a String version of getting a given path.
     *
     * @param key the key to use the get the path
     * @return the path for the given key
     * @throws SearchRuntimeException if there is no path for this key
     */
    public String getNonNullPath(String key)
    {
        String value = getPathOrNull(key);
        if (value == null)
            throw new SearchRuntimeException(describeKey(key) + " is not defined.", 1);
        return value;
    }

    /**
     * Get a url path value.
     * 
     * @param key the key to use to extract the value
     * @param def the default value. Note that the 'default' will be
     *        prepended with "file:///" if it is not http:// of file://
     * @return the path value follwoing the rules. Either the value
     *         is returned, or the default. In either case, that value
     *         is normalized (separators, prefixed etc.
     */
    public String getURLPath(String key, String def)
    {
        String path = getPath(key);

        if (path == null)
        {
            path = def;
        }
        String lowercase = path.toLowerCase();
        if (!lowercase.startsWith("http://") && !lowercase.startsWith("file://"))
        {
            // The prefix is applied to the resolved absolute path from getPath(key, def), not to
            // the raw value. The scheme check ignores case.
            path = "file:///" + getPath(key, def);
        }
        String slashPath = path.replace(File.separatorChar, '/');
        slashPath = slashPath.replaceAll(" ", "%20");

        return slashPath;
    }

    /**
     * Get the given url key, and convert it. A URL starting with http or
     * file is left alone, otherwise it is processed as a file path. Hence, it is processed as a file path by default.
     * 
     * @param key the key to get a url for it.
     * @return the value mapped with URL prependings, backslashes converted.
     */
    public String getNonNullURLPath(String key)
    {
        String path = getPath(key);
        if (path == null)
            throw new SearchRuntimeException(describeKey(key) + " is not defined.", 1);
        String lowercase = path.toLowerCase();
        if (!lowercase.startsWith("http://") && !lowercase.startsWith("file://"))
        {
            // Values without an http or file scheme are resolved through getNonNullPath, which
            // throws if the key is missing.
            path = "file:///" + getNonNullPath(key);
        }
        String slashPath = path.replace(File.separatorChar, '/');
        slashPath = slashPath.replaceAll(" ", "%20");

        return slashPath;
    }

    /**
     * Set a value onto the section
     * @param key the key to use
     * @param value the value to set
     * @throws SearchRuntimeException if either key or value is null
     */
    public void set(String key, String value)
    {
        if (key == null)
            throw new SearchRuntimeException("Trying to set a value in section " + fName
                    + " where key is null.");
        if (value == null)
        {
            throw new SearchRuntimeException("Trying to set a value in section " + fName
                    + " where key is "
                    + key
                    + " but value is null.");
        }
        String lowerKey = key.toLowerCase();

        // A case-insensitive match keeps the first spelling and position and replaces only the
        // value. This relies on stored values never being null.
        if (fValues.get(lowerKey) == null)
        {
            fOriginalKeysInOrder.add(key);
        }
        fValues.put(lowerKey, value);
    }

    /**
     * Set a value onto the given key, but check that it does not already exist.
     * @param key the key to set with
     * @param value the value to set
     * @throws SearchRuntimeException if either key or value is null or key already exists on this section
     */
    public void setInitial(String key, String value)
    {
        if (key == null)
            throw new SearchRuntimeException("Trying to set a value in section " + fName
                    + " where key is null.");
        if (value == null)
        {
            throw new SearchRuntimeException("Trying to set a value in section " + fName
                    + " where key is "
                    + key
                    + " but value is null.");
        }
        String lowerKey = key.toLowerCase();
        String oldValue = (String) fValues.get(lowerKey);

        // Duplicate detection ignores case, so setting "Foo" after "foo" throws.
        if (oldValue == null)
        {
            fOriginalKeysInOrder.add(key);
            fValues.put(lowerKey, value);
        }
        else
        {
            throw new SearchRuntimeException("In section " + fName
                    + ", trying to set key "
                    + key
                    + " twice, oldValue="
                    + oldValue
                    + " newValue="
                    + value
                    + ".");
        }
    }

    /**
     * @return an iterator of the keys, in the order they were put into the section.
     */
    public Iterator getKeyIterator()
    {
        // Iterates the live list in first-set spelling. getStringOrNull lowercases, so these keys
        // find their values directly. Adding a new key while iterating makes this iterator fail on
        // its next use.
        return fOriginalKeysInOrder.iterator();
    }
}
