/*
 * Empty abstract base with no members.
 */
package com.lanteza.wms.client;

public abstract class ConnectionCounterBase
{
}
