package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

public class WebMStreamingURL
{
}
