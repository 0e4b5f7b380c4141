package com.lanteza.util;

public class CollectionUtils
{
}
