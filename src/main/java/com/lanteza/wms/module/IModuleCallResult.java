/*
 * Callback for a client call's result with the request function and AMF parameters.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IModuleCallResult
{
	public void onResult(IClient client, RequestFunction function, AMFDataList params);
}
