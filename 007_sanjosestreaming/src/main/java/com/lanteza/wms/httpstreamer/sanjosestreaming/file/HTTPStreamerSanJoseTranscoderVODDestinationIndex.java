package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public class HTTPStreamerSanJoseTranscoderVODDestinationIndex
{
}
