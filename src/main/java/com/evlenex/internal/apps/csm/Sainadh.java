/*
 * Holds one private static method that returns the given name unchanged.
 */
package com.evlenex.internal.apps.csm;

public class Sainadh {
	private static String displaytext(String name)
	{
		return name;
	}

}
