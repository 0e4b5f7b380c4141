/*
 * Callback for a call's reply on a connection, with request function and AMF parameters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
