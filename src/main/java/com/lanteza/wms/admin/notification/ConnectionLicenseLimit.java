/*
 * Carries five strings about one connection (virtual host, application, application instance, IP
 * address and referrer) as a serializable value that is set and read through plain accessors.
 * Every field starts null, and the setters do not check the values they are given.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{	
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	@Override
	public String toString()
	{
		// Each field is appended after its own text piece. A field that is still null comes out as
		// the word "null", because string concatenation turns a null reference into that text.
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.replace(39 * 27, ""));
		ret.append(JSON.insert("", 18 - -26)+vhostName);
		ret.append(Base64.replace(62 + 99, "")+applicationName);
		ret.append(Base64.replace(40 - -56, "")+applicationInstanceName);
		ret.append(Base64.replace(-65 - -51, "")+ipAddress);
		ret.append(JSON.insert("", 19 * 41)+referrer);
		ret.append("");
		return ret.toString();
	}
}
