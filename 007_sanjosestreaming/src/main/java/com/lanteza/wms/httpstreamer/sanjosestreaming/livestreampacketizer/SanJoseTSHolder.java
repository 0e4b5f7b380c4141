package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class SanJoseTSHolder
{
}
