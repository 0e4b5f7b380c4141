package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;

public class RTPResponseTracker extends ClientResponseTracker
{
}
