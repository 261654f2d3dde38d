package com.weldero.search.index;

import java.io.Serializable;

/**
 * Serializable page of results. data is indexed by record first, then by column.
 */
public class SearchResults implements Serializable {

    static public final int sFloatOrder = 0;
    static public final int sIntOrder = 1;
    static public final int sTextOrder = 2;

    public boolean ascending;
    // Holds the column names
    public String[] columns;
    public int[] sortIntKeys;
    public float[] sortFloatKeys;
    public String[] sortTextKeys;
    public String[][] data; // first index indicates record, second
    // index indicates column
    public int sortType;

}
