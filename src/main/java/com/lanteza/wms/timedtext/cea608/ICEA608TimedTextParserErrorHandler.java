/*
 * Receives the warning and error messages that a CEA-608 converter raises, together with that
 * converter.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ICEA608TimedTextParserErrorHandler
{
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String warning);

	public void handleParserError(CEA608ToTimedTextConverter converter, String error);
}
