package com.lanteza.util;

public interface IFastLongBuffer
{
}
