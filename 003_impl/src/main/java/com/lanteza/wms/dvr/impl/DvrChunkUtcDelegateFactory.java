package com.lanteza.wms.dvr.impl;

public class DvrChunkUtcDelegateFactory
{
}
