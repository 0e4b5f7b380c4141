/*
 * Empty marker interface; implementing it adds no methods or behavior.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNetConnection
{
}
