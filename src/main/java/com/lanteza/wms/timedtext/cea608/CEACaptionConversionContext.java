/*
 * Holds a mutable map that the caller fills; charUTF8ToCAE608 checks these mappings before the
 * built-in tables.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

// the character mappings a virtual host loads for its caption conversions, keyed by device character
public class CEACaptionConversionContext
{
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}
}
