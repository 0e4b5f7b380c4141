/*
 * License counterpart of the connection callbacks: accept, reject with an int reason, and
 * disconnect noting whether the holder was counted.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long stamp);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date date, long stamp);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean wasCounted, Date date, long stamp);
}
