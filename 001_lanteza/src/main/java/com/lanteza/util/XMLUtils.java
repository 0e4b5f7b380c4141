package com.lanteza.util;

public class XMLUtils
{
}
