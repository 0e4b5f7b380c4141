/*
 * Pluggable converter that turns timed text entries of one language into CEA-608 caption entries.
 * The factory in this package calls init with the context right after creating an instance.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext context);

	/**
	 * Each returned entry carries the CEA-608 commands for one time range of the given language.
	 */
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String language, List<TimedTextEntry> entries);
}
