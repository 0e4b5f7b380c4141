/*
 * Declares an empty interface with no methods or constants.
 */
package com.lanteza.wms.admin;

public interface AdminServerNotifierMBean
{
}
