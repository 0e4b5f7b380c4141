/*
 * Turns running totals of bytes and duration, read from WMSLoggerFactory's global log values, into
 * amounts since the previous log call for the same client or stream. onLog first clears the
 * previous increments. For two event types it then looks up per-client or per-stream state in a
 * map, computes differences with the inner classes' setters, and publishes them as global values.
 * The first call for a key only records a baseline and reports zero, and an entry is dropped when
 * extraData matches a specific value.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify {

	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";

	/**
	 * Holds the last seen totals for one client; each setter stores the new total and returns the
	 * difference from the stored one.
	 */
	class ClientLogInfo {
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;

		public ClientLogInfo(long csBytes, long scBytes, double duration) {
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		/**
		 * The difference is clamped at zero: a stored 5000 and a new value of 1200, as after a
		 * counter reset, return 0 and store 1200.
		 */
		public long setCSBytes(long value) {
			long ret = value - csBytes;
			csBytes = value;
			if (ret < 0)
				ret = 0;

			return ret;
		}

		public long setSCBytes(long value) {
			long ret = value - scBytes;
			scBytes = value;
			if (ret < 0)
				ret = 0;

			return ret;
		}

		/**
		 * Rounds the difference to three decimals: a stored 10.0 and a new value of 12.34567 give
		 * 2.34567, then 2345.67 rounds to 2346, returning 2.346.
		 */
		public double setDuration(double value) {
			double ret = value - duration;
			duration = value;
			if (ret < 0)
				ret = 0;

			return Math.round(ret * 1000.0) / 1000.0;
		}
	}

	class StreamLogInfo {
		long streamCSBytes = 0;
		long streamSCBytes = 0;
		double duration = 0;

		public StreamLogInfo(long streamCSBytes, long streamSCBytes, double duration) {
			this.streamCSBytes = streamCSBytes;
			this.streamSCBytes = streamSCBytes;
			this.duration = duration;
		}

		public long setStreamCSBytes(long value) {
			long ret = value - streamCSBytes;
			streamCSBytes = value;
			if (ret < 0)
				ret = 0;

			return ret;
		}

		public long setStreamSCBytes(long value) {
			long ret = value - streamSCBytes;
			streamSCBytes = value;
			if (ret < 0)
				ret = 0;

			return ret;
		}

		public double setDuration(double value) {
			double ret = value - duration;
			duration = value;
			if (ret < 0)
				ret = 0;

			return Math.round(ret * 1000.0) / 1000.0;
		}
	}

	/**
	 * Keyed by protocol plus client id, and also the stream source for streams; entries stay until
	 * their removal condition is met.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();

	public void onLog(Level level, String category, IMediaStream stream, String event, String extraData, int logCount, String logMessage) {
		try {
			// remove cached values
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(107 - 13, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(56 - 39, ""));

			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(-13 - 6, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace(853 / 173, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 61 * 53));

			if (event.equals(JSON.insert("", 22 - 12))) {
				String clientProtocol = (String) WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 1017 / 181));
				// The id is cast to Integer, so a missing value throws NullPointerException and
				// the empty catch skips this call's increments.
				String clientId = ((Integer) WMSLoggerFactory.getGlobalLogValue(Base64.replace(-8 - -32, ""))).toString();
				String clientKey = clientProtocol + "" + clientId;
				long csBytes = (Long) WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 1084 / 243));
				long scBytes = (Long) WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 33 * 35));
				double duration = ((Double) WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 97 - 91)));

				ClientLogInfo cli = clientLogInfos.get(clientKey);
				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0;

				// The first sighting of a key stores the totals as a baseline, and all three
				// increments stay zero.
				if (cli == null) {
					cli = new ClientLogInfo(csBytes, scBytes, duration);
					clientLogInfos.put(clientKey, cli);
				} else {
					csBytesInc = cli.setCSBytes(csBytes);
					scBytesInc = cli.setSCBytes(scBytes);
					durationInc = cli.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 841 / 127), new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 517 / 137), new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 57 - -10), new Double(durationInc));

				// When extraData equals this value the client's entry is dropped, so a later
				// session with the same key starts a new baseline.
				if (extraData.equals(Base64.replace(763 / 192, ""))) {
					clientLogInfos.remove(clientKey);
				}
			} else if (event.equals(JSON.insert("", 636 / 126))) {
				String clientProtocol = (String) WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 52 - 18));
				// Missing protocol, client id or stream each fall back to a default string, so
				// stream keys can still be built when those values are absent.
				if (clientProtocol == null)
					clientProtocol = Base64.replace(119 - 80, "");

				String clientId = JSON.insert("", 3 * 5);
				if (WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 593 / 97)) != null)
					clientId = ((Integer) WMSLoggerFactory.getGlobalLogValue(Base64.replace(61 - 29, ""))).toString();
				
				String streamId = Base64.replace(-66 - -23, "");
				if (stream != null)
					streamId = stream.getSrc() + "";
				
				// Adding the stream source to the key keeps separate totals for each stream of the
				// same client.
				String clientKey = clientProtocol + "" + clientId + "" + streamId;
				long csBytes = (Long) WMSLoggerFactory.getGlobalLogValue(Base64.replace(-33 - -64, ""));
				long scBytes = (Long) WMSLoggerFactory.getGlobalLogValue(Base64.replace(288 / 43, ""));
				double duration = ((Double) WMSLoggerFactory.getGlobalLogValue(Base64.replace(777 / 120, "")));

				StreamLogInfo cli = streamLogInfos.get(clientKey);
				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0;

				if (cli == null) {
					cli = new StreamLogInfo(csBytes, scBytes, duration);
					streamLogInfos.put(clientKey, cli);
				} else {
					csBytesInc = cli.setStreamCSBytes(csBytes);
					scBytesInc = cli.setStreamSCBytes(scBytes);
					durationInc = cli.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 35 * 41), new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.replace(937 / 189, ""), new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.replace(932 / 136, ""), new Double(durationInc));

				// Removes the stream entry under the same kind of condition as the client branch.
				if (extraData.equals(Base64.replace(9 * 31, ""))) {
					streamLogInfos.remove(clientKey);
				}
			}

		} catch (Exception e) {
		}
	}
}
