package com.lanteza.wms.http;

public interface IHTTPProvider
{
}
