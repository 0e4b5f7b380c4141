/*
 * Marker interface with no methods, implemented by the per-format VOD transcoder index classes.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerTranscoderVODIndex
{
}
