/*
 * An outgoing transport with no members; it only implements the marker interface.
 */
package com.lanteza.wms.transport.udp;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
}
