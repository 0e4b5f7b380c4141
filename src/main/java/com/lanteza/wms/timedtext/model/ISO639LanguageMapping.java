/*
 * Holds the ISO 639 codes of one language: the main three-letter code, other three-letter codes,
 * the two-letter code and a display name. All values are stored as given, without checks.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;

public class ISO639LanguageMapping
{
	public String threeLetter = null;
	public List<String> threeLetterAlternatives = null;
	public String twoLetter = null;
	public String name = null;

	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.twoLetter = twoLetter;
		this.name = name;
	}
}
