package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public class HTTPStreamerSmoothStreamerTranscoderVODIndex
{
}
