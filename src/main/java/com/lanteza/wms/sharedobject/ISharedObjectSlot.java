/*
 * Contract for one named slot of a shared object. It holds an AMF value that can be set decoded or
 * from serialized bytes, optionally with a deserialize context. It also tracks its own slot
 * version, the shared object version, the last operation and the last client id. flush writes the
 * slot to a PrintWriter, indented by the given tab string.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import java.io.PrintWriter;

public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int slotVersion);
	public AMFData getData();
	public void setData(byte[] serializedData);
	public void setData(byte[] serializedData, AMFDataContextDeserialize context);
	public void setData(AMFData data);
	public String getName();
	public void setName(String name);
	public void setSlotVersion(int version);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int version);
	public int getLastOperation();
	public void setLastOperation(int op);
	public int getLastClientId();
	public void setLastClientId(int id);
	public void flush(PrintWriter writer, String tab);
}

