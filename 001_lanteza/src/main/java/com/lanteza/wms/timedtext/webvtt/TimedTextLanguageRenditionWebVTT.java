package com.lanteza.wms.timedtext.webvtt;

public class TimedTextLanguageRenditionWebVTT
{
}
