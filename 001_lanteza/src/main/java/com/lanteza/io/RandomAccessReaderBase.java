package com.lanteza.io;

public class RandomAccessReaderBase
{
}
