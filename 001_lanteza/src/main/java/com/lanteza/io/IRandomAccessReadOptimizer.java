package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
}
