/*
 * A marker interface with no methods for outgoing UDP transports.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoing
{
}
