/*
 * Callbacks for adaptation fields, section headers and complete sections, the last with a
 * discontinuity flag.
 */
package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2SectionListener
{
	public void adaptationHeader(AdaptationField adaptationField);

	public boolean headerNotify(MPEG2Section section);

	public void sectionNotify(MPEG2Section section, boolean discontinuity);
}
