package com.lanteza.util;

public interface IPacketFragment
{
}
