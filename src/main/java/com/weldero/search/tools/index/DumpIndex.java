package com.weldero.search.tools.index;

/**
 * Index dump tool; not implemented.
 */
public class DumpIndex {

	/**
	 * Prints a notice only; it takes no arguments and reads no index.
	 */
	public static void main(String args[]) {
		System.out.println("Not implemented yet");
	}
}
