package com.lanteza.wms.util.crontab;

public class CrontabTimer
{
}
