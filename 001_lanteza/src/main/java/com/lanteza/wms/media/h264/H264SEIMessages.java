package com.lanteza.wms.media.h264;

public class H264SEIMessages
{
}
