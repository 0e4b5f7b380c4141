package com.lanteza.util;

public @interface NoMBean
{
}
