package com.weldero.search.index.content.subindex;

import java.util.zip.Adler32;
import java.util.zip.Checksum;

/**
 * This class is a wrapper around the Java Checksum
 * methods.  It implements the Search CheckSum algorithm
 * by delegating to Adler32.
 */
public class SearchCheckSum implements Checksum {

	/** The underlying checksum that does the actual work */
	private Checksum scs;
	
	
	/**
	 * Every checksum in this package is Adler32, so reader and writer values can be compared
	 * directly.
	 */
	public SearchCheckSum() {
		scs=new Adler32();
	}
	
	public long getValue() {
		return scs.getValue();
	}

	public void reset() {
		scs.reset();
	}

	public void update(int b) {
		scs.update(b);
	}

	public void update(byte[] b, int off, int len) {
		scs.update(b,off,len);
	}
	

}
