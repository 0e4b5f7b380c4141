/*
 * Immutable record of one server handler event: an int type code plus a message, a MINA IdleStatus
 * and a Throwable cause, each returned unchanged by its getter and possibly null.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

public class ServerHandlerEvent
{
	private int type;
	private Object message;
	private IdleStatus status;
	private Throwable cause;

	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
