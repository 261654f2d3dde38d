package com.weldero.search.tokenizer;

/** Map token from surface form to mapping index and mapped form */
public interface Mapper
{
    /**
        Find the mapped form for the surface form, if appropriate.  Mapped forms
        are needed for lowercasing, accent stripping, converting to unicode, etc.
        @param surfaceForm surfaceForm the form of the token before mapping
        @param start the index into surfaceForm of the first character of the token to map
        @param end 1+ the index into surfaceForm of the last character of the token to map
        @return the index to a suffix serves as the mapped form.
    */
    int map( String surfaceForm, int start, int end );

    /**
        Get the mapped form.
        @return the mapped form for the token most recently passed to map().
    */
    int getMappedFormIndex();

    /** 
        Maps to 2 bits: 0 OK, 1 has uppercase, 2 has nonascii, 3 has both. 
    */
    int getMappingIndex();

    /** Get the mapping for the last token passed to map */
    String getMappedForm();

    /**
        Get the surface form from a mapped token.
        @param mappingIndex the mapping index of a mapped token
        @param tokenID the index of a mapped form
    */
    String getSurfaceForm( int mappingIndex, int tokenID );
}
