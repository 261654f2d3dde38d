/*
 * Placeholder entry point that only prints that validation is not implemented.
 */
package com.weldero.search.tools.analysis;

public class SearchIniValidator {

	public static void main(String[] args) {
		System.out.println("Not implemented yet");
	}
}
