/*
 * Holds a field or region definition: a lower-case type, four boolean modifiers and an argument
 * string whose first token is the field name. create parses the tab-separated text form and
 * toString writes it back with the modifiers in a fixed order, so parsing then printing normalizes
 * modifier order and type case. equals and hashCode compare all six fields.
 */
package com.weldero.search.index;

import com.weldero.search.exceptions.SearchRuntimeException;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Field or region definition.
 */
public class FieldDefn implements Serializable
{
    /**
     * Create a FieldDefn from a String of the form
     * "TYPE[_sparse][_multiple][_internal][_discard]\tARGUMENTS"
     */
    public static FieldDefn create(String line)
    {
        if (line==null || line.equals(""))
            return null;

        FieldDefn r = new FieldDefn();
        // The first tab splits type from arguments; a missing tab or a tab at position 0 throws.
        int i = line.indexOf('\t');
        if (i <= 0)
            throw new SearchRuntimeException("Malformed field or region " +
                                             "specification ("+line+").");

        r.fArguments = line.substring(i+1);
        String s = line.substring(0, i);

        // Modifiers are stripped from the right one at a time, e.g. Text_multiple_sparse yields
        // sparse, then multiple, then type text; order does not matter and a repeated modifier
        // just sets its flag again. Any other suffix, including an underscore inside the type
        // name, or a leading underscore throws.
        for (;;)
        {
            i = s.lastIndexOf("_");
            if (i < 0) break;
            if (i == 0)
                throw new SearchRuntimeException("Malformed type in field " +
                                                 "or region specification ("+
                                                 line+").");
            String t = s.substring(i);
            s = s.substring(0,i);
            if (t.equals("_sparse")) {
                r.fIsSparse = true;
            } else if (t.equals("_multiple")) {
                r.fIsMultiple = true;
            } else if (t.equals("_internal")) {
                r.fIsInternal = true;
            } else if (t.equals("_discard")) {
                r.fDiscard = true;
            } else {
                throw new SearchRuntimeException("Malformed modifier ("+t+")" +
                                                 " in field or region " +
                                                 "specification ("+line+").");
            }
        }

        r.fType = (s.toLowerCase());
        return r;
    }

    // fType is in lower case
    public String fType = null;
    public boolean fIsSparse = false;
    public boolean fIsMultiple = false;
    public boolean fIsInternal = false;
    public boolean fDiscard = false;

    public String fArguments = "";


    /**
     * start with unset values
     */
    private FieldDefn() { }

    /**
     * Create a sparse, multiple field of type text.
     */
    public FieldDefn(String fieldName)
    {
        // The arguments are the given name, so getFieldName returns its first whitespace-separated
        // token.
        this("Text", true, true, fieldName);
    }

    public FieldDefn(String type, boolean isSparse, boolean isMultiple, String arguments)
    {
        fType=type.toLowerCase(); 
        fIsSparse = isSparse; 
        fIsMultiple = isMultiple;
        fArguments = arguments;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(fType);
        if (fIsSparse)
            sb.append("_sparse");
        if (fIsMultiple)
            sb.append("_multiple");
        if (fIsInternal)
            sb.append("_internal");
        if (fDiscard)
            sb.append("_discard");
        sb.append('\t').append(fArguments);
        return sb.toString();
    }

    public boolean equals(Object o) 
    {
        if ( !(o instanceof FieldDefn) )
        {
            return false;
        }
        FieldDefn f = (FieldDefn) o;
        return ( f.fDiscard == this.fDiscard &&
                 f.fIsInternal == this.fIsInternal &&
                 f.fIsMultiple == this.fIsMultiple &&
                 f.fIsSparse == this.fIsSparse && 
                 (f.fType == null ? this.fType == null : f.fType.equals(this.fType)) &&
                 (f.fArguments == null ? this.fArguments == null : f.fArguments.equals(this.fArguments)) );
    }

    public int hashCode()
    {
        int h = (fType == null ? 0 : fType.hashCode());
        h = 31*h + (fArguments == null ? 0 : fArguments.hashCode());
        // The four flags fill distinct bits 1, 2, 4 and 8, so different flag sets hash
        // differently, in line with equals checking every flag.
        h = 31*h + ((fIsSparse ? 1 : 0) | (fIsMultiple ? 2 : 0) |
                    (fIsInternal ? 4 : 0) | (fDiscard ? 8 : 0));
        return h;
    }

    /**
     * return the field name for this field defn or null if it has none.
     */
    public String getFieldName()
    {
        // Returns the first whitespace-delimited token of the arguments, e.g. Title for "Title
        // extra"; empty or blank arguments give null.
        String fieldName = null;
        if ( this.fArguments != null )
        {
            StringTokenizer st = new StringTokenizer(this.fArguments);
            if ( st.hasMoreTokens() )
            {
                fieldName = st.nextToken();
            }
        }
        return fieldName;
    }
}
