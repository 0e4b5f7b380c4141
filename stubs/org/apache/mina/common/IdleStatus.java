// Stands in for the network library's IdleStatus (org.apache.mina.common.IdleStatus).
package org.apache.mina.common;

public class IdleStatus
{
	public static final IdleStatus READER_IDLE = new IdleStatus("reader idle");
	public static final IdleStatus WRITER_IDLE = new IdleStatus("writer idle");
	public static final IdleStatus BOTH_IDLE = new IdleStatus("both idle");

	private final String name;

	private IdleStatus(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}
}
