package com.lanteza.wms.amf;

public class AMF3Utils
{
}
