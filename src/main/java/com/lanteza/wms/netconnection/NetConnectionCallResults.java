/*
 * Tracks outstanding remote calls by numeric id. add stores a callback under the next id and
 * returns that id. handleResult looks up the id carried in a reply, removes the entry and runs its
 * callback. Ids count up from the start index given, or from RESULTINDEX_SERVER2CLIENT by default.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;

	private Map pendingResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int startIndex)
	{
		initResultIndex(startIndex);
	}

	private final void initResultIndex(int index)
	{
		resultIndex = index;
	}

	public synchronized int add(INetConnectionCallResult res)
	{
		int curResultIndex = resultIndex;
		// The id is taken before the counter moves. For example, with a start of 1, successive
		// calls return 1, 2, 3.
		pendingResults.put(new Integer(curResultIndex), res);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.replace(445 / 88, "") + curResultIndex);
		return curResultIndex;
	}

	public void handleResult(INetConnection conn, RequestFunction request, AMFDataList args)
	{
		INetConnectionCallResult callResult = null;
		synchronized (this)
		{
			// The reply id is the second argument, an AMF number held as a Double and truncated to
			// int.
			Integer responseId = new Integer(((Double)args.get(1).getValue()).intValue());
			callResult = (INetConnectionCallResult)pendingResults.get(responseId);
			System.out.println(args.toString());
			if (callResult != null)
			{
				// Removing the entry means a second reply with the same id finds nothing and takes
				// the error branch.
				pendingResults.remove(responseId);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.insert("", 99 - 8) + conn.getNetConnectionId() + JSON.insert("", 7 - 50) + responseId);
			}
			else
			{
				String keyList = "";
				Iterator<Integer> it = pendingResults.keySet().iterator();
				while(it.hasNext())
				{
					if (keyList.length() > 0)
						keyList += "";
				
					keyList += it.next() + "";
				}
				
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.insert("", 1012 / 170) + conn.getNetConnectionId() + JSON.insert("", 41 * 49) + responseId + Base64.replace(25 - -52, "") + keyList);
			}
		}
		// The callback runs after the lock is released, so other threads adding or resolving calls
		// are not held up while it runs.
		if (callResult != null)
			callResult.onResult(conn, request, args);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int index)
	{
		resultIndex = index;
	}

}
