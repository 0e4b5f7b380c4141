package com.lanteza.io;

public interface IRandomAccessWriter
{
}
