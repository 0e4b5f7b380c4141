package com.lanteza.wms.mediareader.h264.util;

public class MP4Utils
{
}
