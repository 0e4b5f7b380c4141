/*
 * Feeds an AMF3-type command message to RequestFunction in two pieces. It checks that the message
 * stays partial until the number of bytes given to setSize has arrived, and that the complete
 * message decodes with "play" first once the leading format byte is skipped.
 */
package com.lanteza.wms.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.amf.AMFDataList;

import org.junit.jupiter.api.Test;

public class RequestFunctionTest
{
	@Test
	public void amf3CommandSkipsTheFormatByte()
	{
		AMFDataList list = new AMFDataList();
		list.add("play");
		list.add(0.0);
		byte[] body = list.serialize();
		// The body is shifted by one byte, leaving a leading zero format byte ahead of the AMF0
		// data, as type 17 messages carry; without the skip, index 0 would not read "play".
		byte[] data = new byte[body.length + 1];
		System.arraycopy(body, 0, data, 1, body.length);

		RequestFunction function = new RequestFunction();
		function.setType(17);
		function.setSize(data.length);
		// The first 3 bytes cover less than setSize, so the message must still report itself
		// partial.
		function.addData(data, 0, 3);
		assertTrue(function.isPartial());
		function.addData(data, 3, data.length - 3);
		assertFalse(function.isPartial());
		assertEquals("play", function.getMessage().getString(0));
	}
}
