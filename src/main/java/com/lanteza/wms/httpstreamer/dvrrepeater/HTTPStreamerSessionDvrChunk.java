/*
 * Configures an HTTP streaming session for DVR chunk delivery. The constructor sets fixed
 * connection type, protocol and timeout values on the base session, and updateLoggingValues adds
 * one global log value after the base class has set its own.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase {
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk() {
		super();
		this.connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown() {
		super.shutdown();
	}
	
	@Override
	public void updateLoggingValues() {
		super.updateLoggingValues();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.replace(28-57,""),"");
	}

	@Override
	public void clearLoggingValues() {
		super.clearLoggingValues();
	}
}
