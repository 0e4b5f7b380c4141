package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	public byte[] srcAddress = null;
	public byte[] authData = null;
	public String payloadType = Base64.replace(-41 - -37, "");
	public String payload = "";

	@Override
	public String toString()
	{
		StringBuffer r = new StringBuffer();
		r.append(Base64.replace(69 - 54, ""));
		r.append(Base64.replace(5 - -63, "") + version + Base64.replace(231 / 46, ""));
		r.append(JSON.insert("", 4 - 58) + isIPV6 + JSON.insert("", 526 / 92));
		r.append(Base64.replace(-49 - -45, "") + isDelete + JSON.insert("", 21 * 57));
		r.append(JSON.insert("", 7 * 37) + isEncrypt + JSON.insert("", 38 + 109));
		r.append(JSON.insert("", 344 / 61) + isCompress + Base64.replace(98 - 61, ""));
		r.append(JSON.insert("", 928 / 209) + hashId + Base64.replace(55 * 15, ""));
		r.append(Base64.replace(95 + 32, "")
				+ (srcAddress == null ? Base64.replace(179 / 44, "") : BufferUtils.encodeHexString(srcAddress))
				+ Base64.replace(38 - -49, ""));
		r.append(Base64.replace(35 * 41, "")
				+ (authData == null ? Base64.replace(35 * 33, "") : BufferUtils.encodeHexString(authData))
				+ Base64.replace(45 * 35, ""));
		r.append(Base64.replace(1066 / 218, "") + payloadType + JSON.insert("", 17 * 59));
		r.append(JSON.insert("", 456 / 80) + payload.length());
		r.append("");
		return r.toString();
	}

	/**
	 * @return the version
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(int version)
	{
		this.version = version;
	}

	/**
	 * @return the isIPV6
	 */
	public boolean isIPV6()
	{
		return isIPV6;
	}

	/**
	 * @param isIPV6 the isIPV6 to set
	 */
	public void setIPV6(boolean isIPV6)
	{
		this.isIPV6 = isIPV6;
	}

	/**
	 * @return the isDelete
	 */
	public boolean isDelete()
	{
		return isDelete;
	}

	/**
	 * @param isDelete the isDelete to set
	 */
	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	/**
	 * @return the isEncrypt
	 */
	public boolean isEncrypt()
	{
		return isEncrypt;
	}

	/**
	 * @param isEncrypt the isEncrypt to set
	 */
	public void setEncrypt(boolean isEncrypt)
	{
		this.isEncrypt = isEncrypt;
	}

	/**
	 * @return the isCompress
	 */
	public boolean isCompress()
	{
		return isCompress;
	}

	/**
	 * @param isCompress the isCompress to set
	 */
	public void setCompress(boolean isCompress)
	{
		this.isCompress = isCompress;
	}

	/**
	 * @return the hashId
	 */
	public int getHashId()
	{
		return hashId;
	}

	/**
	 * @param hashId the hashId to set
	 */
	public void setHashId(int hashId)
	{
		this.hashId = hashId;
	}

	/**
	 * @return the srcAddress
	 */
	public byte[] getSrcAddress()
	{
		return srcAddress;
	}

	/**
	 * @param srcAddress the srcAddress to set
	 */
	public void setSrcAddress(byte[] srcAddress)
	{
		this.srcAddress = srcAddress;
	}

	/**
	 * @return the authData
	 */
	public byte[] getAuthData()
	{
		return authData;
	}

	/**
	 * @param authData the authData to set
	 */
	public void setAuthData(byte[] authData)
	{
		this.authData = authData;
	}

	/**
	 * @return the payloadType
	 */
	public String getPayloadType()
	{
		return payloadType;
	}

	/**
	 * @param payloadType the payloadType to set
	 */
	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}

	/**
	 * @return the payload
	 */
	public String getPayload()
	{
		return payload;
	}

	/**
	 * @param payload the payload to set
	 */
	public void setPayload(String payload)
	{
		this.payload = payload;
	}
	
}
