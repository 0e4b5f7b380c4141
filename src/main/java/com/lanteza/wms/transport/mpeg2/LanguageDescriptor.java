/*
 * Parses the descriptor body into a map of three-character codes, each paired with a one-byte
 * audio type. Codes are kept in the order they first appear.
 */
package com.lanteza.wms.transport.mpeg2;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

// ISO 639 language descriptor (tag 10): one or more language codes with their audio types
public class LanguageDescriptor extends Descriptor
{
	public Map<String, LanguageCode> codes = new LinkedHashMap<String, LanguageCode>();

	public LanguageDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer buffer)
	{
		// Resetting the map makes a second decode replace the entries instead of adding to them.
		codes = new LinkedHashMap<String, LanguageCode>();
		// Each entry is exactly 4 bytes, so 1 to 3 trailing bytes are ignored. For example, a
		// 9-byte body gives two entries.
		while (buffer.remaining() >= 4)
		{
			LanguageCode languageCode = new LanguageCode();
			byte[] code = new byte[3];
			buffer.get(code);
			languageCode.code = new String(code, java.nio.charset.StandardCharsets.ISO_8859_1);
			languageCode.audioType = buffer.get() & 0xFF;
			// A repeated code overwrites the earlier audio type but keeps its original position in
			// the map.
			codes.put(languageCode.code, languageCode);
		}
	}

	public class LanguageCode
	{
		public String code = null;
		public int audioType = 0;
	}
}
