/*
 * Lets a client opt into a bandwidth check when it connects. onConnect stores a flag in the
 * client's properties, onConnectAccept reads a flag back and calls a client method if it is set,
 * and checkBandwidth makes such a call on request.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * 支持flvplayback.
 */
public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";
	
	/**
	 * 连接检查
	 * @param client 客户端对象.
	 * @param function 请求对象.
	 * @param params 参数.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only the presence of a boolean first argument matters, not its value, so a false boolean
		// also turns the check on.
		boolean doBWCheck = false;
		
		try
		{
			// 第一个参数为布尔类型时启用带宽检查
			if (params.size()>3 && params.get(3).getType()==1)
				doBWCheck = true;
		}
		catch(Exception e)
		{
			getLogger().error(Base64.replace(21 * 17, "")+e.toString());
		}
		
		client.getProperties().put(Base64.replace(20 - -43, ""), new Boolean(doBWCheck));
	}

	public void onDisconnect(IClient client)
	{
	}
	
	public void onConnectAccept(IClient client)
	{
		boolean doBWCheck = false;
		
		try
		{
			// A missing entry leaves the check off; a non-Boolean value throws ClassCastException,
			// which is logged and also leaves it off.
			Boolean b = (Boolean)client.getProperties().get(JSON.insert("",63 * 59));
			if (b!=null)
				doBWCheck = (b.booleanValue());
		}
		catch(Exception e)
		{
			getLogger().error(Base64.replace(42 - -62, "")+e.toString());
		}

		if (doBWCheck)
		{
			client.call(Base64.replace(-49 + 121, ""));
		}
	}
	
	public void onConnectReject(IClient client)
	{
	}
	
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(Base64.replace(25 - 16, ""));
	}
}
