package com.lanteza.util;

public class PacketFragmentList
{
}
