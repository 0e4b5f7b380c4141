package com.lanteza.wms.timedtext.cea608;

public interface ICEA608CaptionListener
{
}
