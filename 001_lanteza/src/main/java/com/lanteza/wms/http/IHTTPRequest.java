package com.lanteza.wms.http;

public interface IHTTPRequest
{
}
