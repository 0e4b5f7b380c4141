package com.lanteza.wms.sharedobject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class SharedObjectTest
{
	@Test
	public void objectWithoutAParentCountsItsReferences()
	{
		SharedObject so = new SharedObject("chat", false, null);
		so.acquire();
		assertEquals(1, so.getRefCount());
	}
}
