package com.telsarix.tsenginesuite;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Properties read from text lines with java.util.Properties' own rules. Callers double each
 * backslash of the text before they hand it over, so that it survives those rules.
 */
public class TSProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds the properties lines of text to this map.
	 * @param text properties lines
	 * @throws IOException
	 */
	public void load(String text) throws IOException
	{
		load(this, text);
	}

	/**
	 * Adds the properties lines of text to properties.
	 * @param properties map to fill
	 * @param text properties lines
	 * @throws IOException
	 */
	public static void load(Properties properties, String text) throws IOException
	{
		properties.load(new StringReader(text));
	}
}
