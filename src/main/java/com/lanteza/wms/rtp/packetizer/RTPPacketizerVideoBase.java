/*
 * Abstract base for video packetizers that sets baseType when constructed.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase { 
	
	public RTPPacketizerVideoBase()
	{
		this.baseType = Base64.replace(1047 / 180, "");
	}

}
