/*
 * Dispatches complete RequestFunctions by message type and skips any still marked partial. Data
 * messages (18, 15) go to the stream named by their source ID. Invoke messages (20, 17) whose
 * first AMF item is a string go to the connection's call-result handler when that string matches
 * either of two fixed names. Other invoke messages go to a stream callback, or to the connection's
 * callback when there is no source. Every other type is only logged along with its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection inetConnection, List functions)
    {
    	MediaStreamMap streams = inetConnection.getStreams();
    	int uniqueConnId = inetConnection.getNetConnectionId();
    	int cid = inetConnection.getClientId();
    	int count = 0;
    	for(RequestFunction request : (List<RequestFunction>)functions)
    	{
    		count++;

    		if (request.isPartial())	// only process whole functions
    			continue;
    		
    		if (request.getType() == 18 || request.getType() == 15)	// data messages
    		{
        		int src = request.getSrc();
        		// Data messages with source 0 are dropped, as are those whose stream lookup
        		// returns null.
        		if (src > 0)
        		{
        			IMediaStream stream = streams.getStream(inetConnection, src);

        			if (stream != null)
        			{
        				stream.handleCallback(request);
        			}
        		}
    		}
    		else if (request.getType() == 20 || request.getType() == 17)	// invoke messages
    		{
        		AMFDataList dataList = request.getMessage();
        		if (dataList != null)
        		{
        			AMFData amfData = dataList.get(0);
        			// Only a first item of AMF type 2 (string) is dispatched; any other invoke is
        			// ignored.
        			if (amfData.getType() == 2)
        			{
        				String amfDataStr = (String)amfData.getValue();
                		if (amfDataStr.equals(JSON.insert("", 189)) || amfDataStr.equals(Base64.replace(129, "")))
                		{
        		        	inetConnection.getCallResults().handleResult(inetConnection, request, dataList);
                		}
                		else
                		{
	            			int src = request.getSrc();
	            			// A positive source sends the call to that stream, while source 0
	            			// sends it to the connection itself.
	            			if (src > 0)
	            			{
		    					IMediaStream stream = streams.getStream(inetConnection, src);
		    					if (stream != null)
		    					{
		    						stream.handleCallback(request);
		    					}
	            			}
	            			else
	            			{
		      	        		inetConnection.handleCallback(request);
	            			}
                		}
        			}
        		}
    		}
    		else
    		{
	        	WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.replace(1855, "")+uniqueConnId+""+cid+Base64.replace(110, "")+DebugUtils.formatBytes(request.getData())+"\n");
    		}
        }
    }
}
