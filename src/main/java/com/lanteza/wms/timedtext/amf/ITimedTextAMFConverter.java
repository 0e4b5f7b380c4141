/*
 * Turns one language's timed text entries of a representation into AMF captions. Implementations
 * get their context through init before converting, as both factories here do.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext context);

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation rep, String languageId, List<TimedTextEntry> txtList);
}
