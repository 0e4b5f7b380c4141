package com.lanteza.wms.util.crontab;

public interface ICrontabEventHandler
{
}
