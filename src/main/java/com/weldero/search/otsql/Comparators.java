/*
 * Turns a comparison-operator token into a Comparator that carries that token. Tokens are matched
 * by reference, so only the interned constants here are recognised; an equal but non-interned
 * string parses to null.
 */
package com.weldero.search.otsql;

//Tokens are interned, so they are compared by reference
public class Comparators {

    public static final String myEqual			       = "=".intern();
    public static final String myNotEqual		    = "!=".intern();
    public static final String myGreater		    = ">".intern();
    public static final String myGreaterOrEqual	 = ">=".intern();
    public static final String myLess			       = "<".intern();
    public static final String myLessOrEqual	    = "<=".intern();

    public static Comparator parse(String token) {
        if (token == myEqual || token == myNotEqual || 
            token == myGreater || token == myGreaterOrEqual ||
            token == myLess || token == myLessOrEqual)
            return new Comparator(token);
        return null;
    }



    public static class Comparator {
        String fName;
        Comparator(String name) { fName = name; }

        public String getName() {
            return fName;
        }
    }

    /**
     * Two nulls compare equal, and one null never equals a Comparator; names are compared by
     * reference as interned tokens.
     */
    public static boolean equals(Comparator a, Comparator b) {
        if (a==null || b == null)
            return a == b;
        return a.getName() == b.getName();
    }
}
