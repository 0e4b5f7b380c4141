package com.lanteza.wms.http;

public abstract class HTTProvider2Base
{
}
