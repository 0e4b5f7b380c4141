/*
 * Declares a packet handler type with no fields or methods.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

public class WebMStreamingPacketHandler
{
}
