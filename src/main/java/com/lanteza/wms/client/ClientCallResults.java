package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Matches replies to outgoing calls. add stores a result handler under the next integer index and
 * returns that index for the caller to send. handleResult reads the index back from the reply's
 * second parameter, removes the handler and invokes it, so each stored handler is invoked at most
 * once.
 */
public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 0x00000001;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		assignResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int resultIndex)
	{
		assignResultIndex(resultIndex);
	}

	private final void assignResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	/**
	 * Post-increment under the lock: starting from the default, the first add returns 120781448
	 * and the next returns 120781449.
	 */
	public synchronized int add(IModuleCallResult result)
	{
		int currentResultIndex = resultIndex;
		results.put(new Integer(currentResultIndex), result);
		resultIndex++;
		return currentResultIndex;
	}

	public void handleResult(IClient client, RequestFunction request, AMFDataList parameters)
	{
		IModuleCallResult result = null;

		synchronized(this)
		{
			// The index arrives as a Double in parameter 1, so 5.0 maps back to handler 5. A
			// non-Double value there throws ClassCastException.
			int index = ((Double)parameters.get(1).getValue()).intValue();

			Integer i = new Integer(index);

			result = (IModuleCallResult)results.get(i);
			if (result != null)
			{
				results.remove(i);
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(com.lanteza.util.Base64.replace(61 - 26, "") + index);
			}
		}

		// onResult runs outside the lock, so a slow handler does not hold up other threads adding
		// or handling results.
		if (result != null)
		{	
			result.onResult(client, request, parameters);
		}
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Moving the index backwards can reuse an index that is still pending and overwrite its
	 * handler.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
