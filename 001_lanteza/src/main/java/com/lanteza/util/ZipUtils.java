package com.lanteza.util;

public class ZipUtils
{
}
