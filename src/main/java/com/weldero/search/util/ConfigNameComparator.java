package com.weldero.search.util;

import java.util.Comparator;

/** 
 * This class defines the comparison for sorting config list based on 
 * the version number in the file name. 
 * 
 */
public class ConfigNameComparator implements Comparator {
    private String fIndexName;
    private int fMinConfigNameLength;
    private int fIndexOfExtension;

    /**
     * Names are expected as indexName, one separator character, then a version number. For "idx",
     * "idx.12" gives 12.
     */
    public ConfigNameComparator(String indexName)
    {	
	fIndexName = indexName;
	fMinConfigNameLength = fIndexName.length() + 2;
	fIndexOfExtension = fIndexName.length() + 1;
    }

    public int compare(Object first, Object second)
    {
	int n1 = configNum((String)first),
		n2 = configNum((String)second);

	// An invalid name compares greater than a valid one; two invalid names are equal.
	if (n1 == -1 && n2 == -1)
	    return 0;
	if (n1 == - 1 || n2 == -1)
	    return n1 == -1 ? 1 : -1; // put any invalid names at end of list
	else
	    return n1 - n2;
    }

    // the version must be a positive number, hence any -ve number
    // represents an invalid filename.
    private int configNum(String n)
    {
	int retVal = -1;
	// A name with no room for at least one digit after the separator is invalid without parsing.
	if (n.length() >= fMinConfigNameLength) {
	    try {
		retVal = Integer.parseInt(n.substring(fIndexOfExtension));
	    } catch (NumberFormatException e) {
		retVal = -1;
	    }
	}
	return retVal;
    }
    
    public boolean equals(Object other)
    {
	return this == other;
    }
}
