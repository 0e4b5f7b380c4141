/*
 * Declares a boolean license check for a holder against its counter, using a byte array key.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] key);
}
