package com.lanteza.wms.timedtext.cea608;

public class CEACaptionConversionContext
{
}
