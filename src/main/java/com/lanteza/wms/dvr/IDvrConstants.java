/*
 * Holds the time scales that playlist requests and time-map lookups use.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		/**
		 * DvrTimeMap treats every value other than UTC_TIME as packet time when scaling.
		 */
		DVR_TIME, PACKET_TIME, UTC_TIME
	}
}
