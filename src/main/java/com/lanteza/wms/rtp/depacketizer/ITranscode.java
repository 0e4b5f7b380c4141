package com.lanteza.wms.rtp.depacketizer;

public interface ITranscode
{
}
