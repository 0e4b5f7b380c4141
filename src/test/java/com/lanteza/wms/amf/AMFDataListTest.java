/*
 * Round-trips a mixed list of AMF values through serialize and the byte-array constructor, first
 * in AMF0 and then in AMF3 mode. It also checks that AMF3 object references come back as the same
 * instance and that an empty member key does not stop decoding.
 */
package com.lanteza.wms.amf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

public class AMFDataListTest
{
	/**
	 * Covers a string, a number, a boolean, a date, a valueless item and an object holding a
	 * nested array with a repeated string.
	 */
	private static AMFDataList sample()
	{
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.5);
		list.add(true);
		list.add(new Date(1234567890000L));
		list.add(new AMFDataItem());

		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("count", 300000);
		AMFDataArray array = new AMFDataArray();
		array.add("a");
		array.add("a");
		obj.put("list", array);
		list.add(obj);
		return list;
	}

	private static void assertSample(AMFDataList list)
	{
		assertEquals("connect", list.getString(0));
		assertEquals(1.5, list.getDouble(1));
		assertTrue(list.getBoolean(2));
		assertEquals(1234567890000L, list.getDate(3).getTime());
		// A valueless AMFDataItem has to keep type code 5 through the round trip.
		assertEquals(5, list.getType(4));

		AMFDataObj obj = list.getObject(5);
		assertEquals("live", obj.getString("app"));
		assertEquals(300000, obj.getInt("count"));
		assertEquals("a", ((AMFDataArray)obj.get("list")).getString(1));
	}

	@Test
	public void amf0ValuesReadBack()
	{
		byte[] bytes = sample().serialize();
		// The first value is a string, so the output starts with AMF0 marker 2.
		assertEquals(2, bytes[0]);
		AMFDataList read = new AMFDataList(bytes);
		assertEquals(6, read.size());
		assertSample(read);
	}

	@Test
	public void amf3ValuesReadBackAfterSwitch()
	{
		AMFDataList list = sample();
		byte[] payload = new byte[]{1, 2, 3, (byte)0xff};
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("duration", 12.0);
		mixed.put("0", "first");
		mixed.put("data", new AMFDataByteArray(payload));
		list.add(mixed);

		byte[] bytes = list.serialize(3);
		// Even in AMF3 mode the leading string is still written with AMF0 marker 2; only the later
		// values switch.
		assertEquals(2, bytes[0]);

		AMFDataList read = new AMFDataList(bytes);
		assertSample(read);
		assertEquals(7, read.size());
		AMFDataMixedArray readMixed = (AMFDataMixedArray)read.get(6);
		assertEquals(12.0, readMixed.getDouble("duration"));
		// The key "0" looks like an index, yet it must still be readable by name.
		assertEquals("first", readMixed.getString("0"));
		assertArrayEquals(payload, ((AMFDataByteArray)readMixed.get("data")).getData());

		AMFDataObj obj = new AMFDataObj();
		obj.put("data", new AMFDataByteArray(payload));
		obj.put("name", "a");
		// The repeated value "a" checks that a second occurrence, which AMF3 can send as a
		// reference to the first, reads back as the same text.
		obj.put("again", "a");
		// 2^40 is outside AMF3's 29-bit integer range, so it has to survive another encoding and
		// still read back as a long.
		obj.put("big", 1L << 40);
		AMFDataList objList = new AMFDataList();
		objList.add(obj);
		AMFDataObj readObj = new AMFDataList(objList.serialize(3)).getObject(0);
		assertArrayEquals(payload, ((AMFDataByteArray)readObj.get("data")).getData());
		assertEquals("a", readObj.getString("again"));
		assertEquals(1L << 40, readObj.getLong("big"));
	}

	@Test
	public void amf3ReferencesResolveToTheSameObject()
	{
		AMFDataObj shared = new AMFDataObj();
		shared.put("x", 1);
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataByteArray(new byte[]{7}));
		array.add(shared);
		// The same object is added twice, so the second entry can be written as a reference to the
		// first.
		array.add(shared);
		AMFDataList list = new AMFDataList();
		list.add(array);

		AMFDataArray read = (AMFDataArray)new AMFDataList(list.serialize(3)).get(0);
		assertEquals(3, read.size());
		// Identity, not just equality: both entries must decode to one instance.
		assertSame(read.get(1), read.get(2));
		assertEquals(1, read.getObject(2).getInt("x"));
	}

	@Test
	public void amf3EmptyKeyDoesNotEndTheMembers()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		// In AMF3 an empty name ends the dynamic members, so a real empty key must not cut off the
		// members that follow.
		mixed.put("", "empty");
		mixed.put("duration", 12.0);
		AMFDataObj obj = new AMFDataObj();
		obj.put("", "empty");
		obj.put("data", new AMFDataByteArray(new byte[]{7}));
		obj.put("meta", mixed);
		AMFDataList list = new AMFDataList();
		list.add(obj);

		AMFDataObj read = new AMFDataList(list.serialize(3)).getObject(0);
		assertArrayEquals(new byte[]{7}, ((AMFDataByteArray)read.get("data")).getData());
		assertEquals(12.0, ((AMFDataMixedArray)read.get("meta")).getDouble("duration"));
	}
}
