/*
 * Converts an array of plain Java values into AMF data items, one output slot per input, with the
 * item form chosen from each value's runtime type. Values already of an AMF type pass through by
 * cast. Anything not recognised falls back to its toString text.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] inParams)
	{
		AMFData[] params = null;
		// Null or empty input returns null, not an empty array.
		if (inParams != null && inParams.length > 0)
		{
			params = new AMFData[inParams.length];
			for (int i=0; i<inParams.length; i++)
			{
				Object p = inParams[i];
				try
				{
					if (p == null)
						params[i] = new AMFDataItem();
					else if (p instanceof Double)
						params[i] = new AMFDataItem(((Double)p).doubleValue());
					else if (p instanceof Float)
						params[i] = new AMFDataItem(((Float)p).doubleValue());
					else if (p instanceof Long)
						params[i] = new AMFDataItem(((Long)p).longValue());
					else if (p instanceof Integer)
						params[i] = new AMFDataItem(((Integer)p).intValue());
					else if (p instanceof Short)
						params[i] = new AMFDataItem(((Short)p).intValue());
					else if (p instanceof Byte)
						params[i] = new AMFDataItem(((Byte)p).intValue());
					else if (p instanceof Number)
						params[i] = new AMFDataItem(((Number)p).doubleValue());
					else if (p instanceof Date)
						params[i] = new AMFDataItem((Date)p);
					else if (p instanceof Boolean)
						params[i] = new AMFDataItem(((Boolean)p).booleanValue());
					else if (p instanceof String)
						params[i] = new AMFDataItem((String)p);
					else if (p instanceof StringBuffer)
						params[i] = new AMFDataItem(((StringBuffer)p).toString());
					else if (p instanceof byte[])
						params[i] = new AMFDataItem((byte[])p);
					else if (p instanceof ByteBuffer)
					{
						// array() yields the whole backing array regardless of position and limit.
						// A buffer without an accessible array throws, which lands in the catch
						// below.
						byte[] b = ((ByteBuffer)p).array();
						params[i] = new AMFDataItem(b);
					}					
					else if (p instanceof AMFData || 
						p instanceof AMFDataMixedArray || 
						p instanceof AMFDataArray || 
						p instanceof AMFDataItem || 
						p instanceof AMFDataList || 
						p instanceof AMFDataObj)
					{
						params[i] = (AMFData)p;
					}			
					else
					{
						params[i] = new AMFDataItem(p.toString());
					}
				}
				catch(Exception e)
				{
					// A failed conversion still fills its slot and logs the value's class, so the
					// later slots are still converted.
					params[i] = new AMFDataItem(Base64.replace(64 - 29, ""));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.replace(436 / 69, "") + p.getClass().getName() + JSON.insert("", 37 * 41) + e.toString());
				}
			}
		}
		return params;
	}

}
