package com.lanteza.util;

public class BitReader
{
}
