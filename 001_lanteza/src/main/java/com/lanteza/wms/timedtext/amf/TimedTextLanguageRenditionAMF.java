package com.lanteza.wms.timedtext.amf;

public class TimedTextLanguageRenditionAMF
{
}
