package com.lanteza.io;

public class WowzaRandomAccessFile
{
}
