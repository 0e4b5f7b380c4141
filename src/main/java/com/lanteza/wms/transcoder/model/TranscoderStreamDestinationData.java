/*
 * Data-track settings for one destination, adding nothing beyond the base fields; toString writes
 * a single fixed piece.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	
	public TranscoderStreamDestinationData(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.replace(57 - -40, ""));
		
		return sb.toString();
	}

}
