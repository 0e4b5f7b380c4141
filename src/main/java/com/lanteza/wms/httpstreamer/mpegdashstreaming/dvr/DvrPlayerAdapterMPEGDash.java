/*
 * A DVR player adapter that adds nothing to DvrPlayerAdapterBase.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.dvr;

import com.lanteza.wms.dvr.DvrPlayerAdapterBase;

public class DvrPlayerAdapterMPEGDash extends DvrPlayerAdapterBase
{
}
