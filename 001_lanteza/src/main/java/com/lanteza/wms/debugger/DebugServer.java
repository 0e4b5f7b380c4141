package com.lanteza.wms.debugger;

public class DebugServer
{
}
