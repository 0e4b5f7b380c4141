/*
 * Extends the provider with init, routing by request filters, and a configurable authentication
 * method.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();

	public boolean canHandle(String path);

	public String getRequestFilters();

	public void setRequestFilters(String requestFilters);

	public String getAuthenticationMethod();

	public void setAuthenticationMethod(String authenticationMethod);
}
