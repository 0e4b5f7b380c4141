/*
 * A DvrRepeaterHolderSerialized subtype that adds no members.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

public class SanJoseRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
