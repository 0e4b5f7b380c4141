package com.lanteza.util;

public class BitWriter
{
}
