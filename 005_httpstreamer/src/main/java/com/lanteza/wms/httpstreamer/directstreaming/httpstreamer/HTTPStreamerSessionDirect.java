package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

public class HTTPStreamerSessionDirect
{
}
