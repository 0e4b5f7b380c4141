/*
 * Checks that when both connectors are at or above MINCONNECTIONS, selectConnectorIndex picks the
 * less-used one: with counts MINCONNECTIONS + 5 and MINCONNECTIONS it returns index 1. Reflection
 * reaches the private connectors array and the selection method.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

public class UnicastIncomingTest
{
	@Test
	public void overflowGoesToTheLeastUsedConnector() throws Exception
	{
		UnicastIncoming incoming = new UnicastIncoming();
		UnicastIncoming.ConnectorHolder[] holders = {incoming.new ConnectorHolder(null), incoming.new ConnectorHolder(null)};
		holders[0].count = UnicastIncoming.MINCONNECTIONS + 5;
		holders[1].count = UnicastIncoming.MINCONNECTIONS;
		Field connectors = UnicastIncoming.class.getDeclaredField("connectors");
		connectors.setAccessible(true);
		connectors.set(incoming, holders);
		Method select = UnicastIncoming.class.getDeclaredMethod("selectConnectorIndex");
		select.setAccessible(true);
		assertEquals(1, select.invoke(incoming));
	}
}
