package com.lanteza.io;

public interface IORequest
{
}
