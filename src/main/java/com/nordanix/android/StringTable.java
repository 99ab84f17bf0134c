/*
 * A single public static array of five ad keywords; it is not final, so it can be replaced at
 * runtime.
 */
package com.nordanix.android;

/**
 * Fixed strings. AdManager picks one of adStrings at random as the keyword of each ad request.
 */
public class StringTable {
	public static String[] adStrings = {
		"games",
		"fantasy",
		"strategy",
		"adventure",
		"role playing",
	};
}
