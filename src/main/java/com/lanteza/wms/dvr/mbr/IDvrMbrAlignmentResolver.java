/*
 * Builds an alignment once with createAlignment and keeps it current with updateAlignment.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();

	public void updateAlignment();
}
