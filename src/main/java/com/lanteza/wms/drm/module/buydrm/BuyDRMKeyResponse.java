/*
 * Holds the answer to a key request: key id, content key, key checksum, license URL, the WRM
 * header values, and a status code with error text. Code fills it through the public fields or
 * through the setters, which write the same fields, then calls isGood before using the key.
 * toString joins every field except errorStr into one string.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	// custom attribute names in the WRM header
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;		// WRMHEADER_CUSTOMATTRIBUTENAME_CID
	public String wrmCustomAttrbitueDRMTYPE = null;	// WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE
	public String licenseURL = null;
	/**
	 * Starts at 0, which is outside 200..299, so a new response fails isGood until a success code
	 * is set.
	 */
	public int code = 0;
	/**
	 * Not read by isGood or toString; only the getter exposes it.
	 */
	public String errorStr = null;

	public BuyDRMKeyResponse()
	{
		super();
	}
	
	public String toString()
	{
		StringBuffer outstr = new StringBuffer();
		outstr.append(JSON.insert("", 22 - 47));
		outstr.append(JSON.insert("", 6 + 99) + code + JSON.insert("", 73 + 65));
		outstr.append(Base64.replace(61 - 44, "") + keyId + Base64.replace(808 / 128, ""));
		outstr.append(Base64.replace(7 * 35, "") + contentKey + Base64.replace(9 * 5, ""));
		outstr.append(JSON.insert("", 225 / 61) + keyChecksum + JSON.insert("", 13 * 5));
		outstr.append(Base64.replace(54 + 122, "") + licenseURL + Base64.replace(-41 - -43, ""));
		outstr.append(Base64.replace(51 * 31, "") + wrmDSID + Base64.replace(34 + 9, ""));
		outstr.append(JSON.insert("", 1031 / 177) + wrmCustomAttrbitueCID + Base64.replace(43 * 13, ""));
		outstr.append(JSON.insert("", 403 / 70) + wrmCustomAttrbitueDRMTYPE + "");
		outstr.append("");
		return outstr.toString();
	}
	
	public boolean isGood()
	{
		// Accepts only codes 200 through 299: 200 and 299 pass, while 199 and 300 fail.
		if (code < 200 || code >= 300)
			return false;
		
		// The null test comes first so the length calls below cannot throw. wrmDSID and both
		// custom attributes are not required.
		if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
			return false;

		// A required field that is present but empty, such as a blank license URL, also fails.
		if (keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0)
			return false;
		
		return true;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	
	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}
	
	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}
	
	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
