/*
 * Holds a null-terminated word copied into its own fixed 1024-byte buffer, along with the
 * IndexIndexReader it came from and an index number. setValues refills an existing element in
 * place and returns it, so one instance can be reused instead of allocated again.
 */
package com.weldero.search.index.content;

import com.weldero.search.index.content.subindex.IndexIndexReader;
import com.weldero.util.UTF8String;

public class HeapWordElement {
    public byte[] word = new byte[1024];
    public IndexIndexReader iir;
    public int indexNumber;

    public HeapWordElement(byte[] inWord,IndexIndexReader x, int indexNumber) {
        UTF8String.nullTermCopy(word,inWord);
        iir = x;
        this.indexNumber = indexNumber;
    }

    public static HeapWordElement setValues(HeapWordElement he, byte[] inWord,IndexIndexReader x, int indexNumber) {
        UTF8String.nullTermCopy(he.word,inWord);
        he.iir = x;
        he.indexNumber = indexNumber;
        return he;
    }
}
