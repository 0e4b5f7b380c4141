/*
 * Callback through which a live CEA-608 decoder hands over newly decoded caption entries and XDS
 * commands, each batch with its decoder.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(CEA608LiveDecoder decoder, ArrayList<TimedTextEntry> newItems);

	public void onXDSAdded(CEA608LiveDecoder decoder, ArrayList<XDSCommand> newItems);
}
