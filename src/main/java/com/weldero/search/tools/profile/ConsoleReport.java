/*
 * Writes a Profile tree as indented plain text to standard output or to a named file.
 * consumeProfile starts recursiveDump with an empty prefix. At each level it first prints one
 * header line per sub-profile (key, optional name, optional class ID in brackets) and recurses two
 * spaces deeper. It then prints the level's own values as key, tab and a value formatted by its
 * semantics.
 */
package com.weldero.search.tools.profile;

import com.weldero.util.StringIterator;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Report implemented for printstream.
 */
public class ConsoleReport implements Report
{
    /**
     * Set once by a constructor: either standard output or a stream over the file opened by the
     * String constructor.
     */
    protected final PrintStream fOut;

    protected final NumberFormat fFloatingPointFormat = new DecimalFormat("0.00");


    public ConsoleReport()
    {
        fOut = System.out;
    }


    /**
     * Opening the file creates or truncates it. A path that cannot be opened fails here with
     * FileNotFoundException.
     */
    public ConsoleReport (String fileName) throws FileNotFoundException {
        fOut = new PrintStream (new FileOutputStream (fileName));
    }

    public void consumeProfile(Profile profile) {
        recursiveDump("", profile);
    }

    private void recursiveDump (String prefix, Profile profile) {

        // Children are indented two spaces more than their parent, so depth d gets 2d spaces.
        String subProfilePrefix = new StringBuffer().append (prefix).append ("  ").toString();

        StringIterator keys = profile.getSubProfileIterator();

        while (keys.hasNext()) {
            String key = keys.next();

            Profile[] subProfiles = profile.getSubProfile(key);
            for (int i = 0; i < subProfiles.length; ++i) {
                fOut.print (prefix);
                fOut.print (key);
                if (subProfiles[i].getName() != null) {
                    fOut.print (' ');
                    fOut.print (subProfiles[i].getName());
                }
                if (subProfiles[i].getClassId() != null) {
                    fOut.print (" [");
                    fOut.print (subProfiles[i].getClassId());
                    fOut.print (']');
                }
                fOut.println();

                // Recursing right after the header line puts each sub-profile's contents directly
                // beneath it.
                recursiveDump (subProfilePrefix, subProfiles[i]);
            }
        }

    
        // Plain values come only after every sub-profile of this level and use the same prefix as
        // its headers.
        keys = profile.getKeyIterator();

        while (keys.hasNext()) {
            String key = keys.next();

            int type = profile.getValueType(key);
            int semantics = profile.getSemantics(key);

            fOut.print (prefix);
            fOut.print (key);
            fOut.print ('\t');

            switch (semantics) {
            case Profile.SEMANTICS_UNSPECIFIED:
                // fallthrough sorry!
            default:
                // print(Object) writes String.valueOf, so a missing value appears as null.
                fOut.print (profile.getValue(key));
                break;

            case Profile.SEMANTICS_PERCENTAGE:
                if (type == Profile.VALUETYPE_DOUBLE) {
                    // Two fixed decimals, so 12.5 prints as 12.50%.
                    fOut.print (fFloatingPointFormat.format (profile.getDoubleValue(key)));
                    fOut.print ('%');
                }
                else {
                    fOut.print (profile.getIntValue(key));
                    fOut.print ('%');
                }
                break;

            case Profile.SEMANTICS_BYTES:
                long bytes = profile.getLongValue(key);
                // Counts below 65536 print raw. Counts below 16777216 print in kilobytes, larger
                // ones in megabytes, both cut down by integer division: 100000 gives 97 KB and
                // 20000000 gives 19 MB.
                if (bytes < 0x10000) {
                    fOut.print (bytes);
                    fOut.print (" Bytes");
                }
                else if (bytes < 0x1000000) {
                    fOut.print (bytes / 1024);
                    fOut.print (" KB");
                }
                else {
                    fOut.print (bytes / (1024 * 1024));
                    fOut.print (" MB");
                }
                break;

            }

            fOut.println();
        }
    }

}
