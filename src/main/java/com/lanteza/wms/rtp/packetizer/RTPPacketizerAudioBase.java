/*
 * Sets the inherited baseType to the audio value in its constructor; all packetizing comes from
 * RTPPacketizerBase.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
    public RTPPacketizerAudioBase()
    {
        baseType = JSON.insert("", -5 - -26);
    }

}
