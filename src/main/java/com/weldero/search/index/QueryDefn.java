/*
 * Holds a select statement along with the query options sent with it: thesaurus, lexicon, document
 * region, extra filter, dictionary use and client id. Construction goes through reset, which sets
 * the defaults.
 */
package com.weldero.search.index;

import java.io.Serializable;

public class QueryDefn implements Serializable {

    public String fSelectStatement;
    public String fByPassToIO;
    public String fThesaurus;
    public String fLexicon;
    public String fDocumentRegion;
    /**
     * A where clause ANDed to every select, as given by "set extrafilter"; null for none.
     */
    public String fExtraFilter;
    public boolean fUseDictionary;
    public String fClientId;
    
    /**
     * reset leaves fExtraFilter and fClientId unset, so in a new QueryDefn both are null.
     */
    public QueryDefn() {
        reset();
    }
    public QueryDefn(QueryDefn src) {
        this.fSelectStatement = src.fSelectStatement;
        this.fByPassToIO = src.fByPassToIO;
        this.fThesaurus = src.fThesaurus;
        this.fLexicon = src.fLexicon;
        this.fDocumentRegion = src.fDocumentRegion;
        this.fExtraFilter = src.fExtraFilter;
        this.fUseDictionary = src.fUseDictionary;
    }
    public QueryDefn(String selectStatement) {
        this();
        this.fSelectStatement =  selectStatement;
    }
    /**
     * Copies the options from src and then replaces only the select statement.
     */
    public QueryDefn(QueryDefn src, String selectStatement) {
        this(src);
        this.fSelectStatement = selectStatement;
    }
    /**
     * Defaults to the "rawview" IO bypass, the english thesaurus and lexicon, an empty region and
     * no dictionary.
     */
    public void reset() {
        resetSelectStatement();
        fByPassToIO = "rawview";
        fThesaurus = "english";
        fLexicon = "english";
        fDocumentRegion = "";
        fUseDictionary = false;
    }
    public void resetSelectStatement() {
        fSelectStatement = "";
    }
}
