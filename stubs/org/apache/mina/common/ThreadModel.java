// Stands in for the network library's ThreadModel (org.apache.mina.common.ThreadModel). Sessions of this
// replacement run their events on the I/O thread; MANUAL leaves it so, threads come only from the filters added.
package org.apache.mina.common;

public class ThreadModel
{
	public static final ThreadModel MANUAL = new ThreadModel();

	private ThreadModel()
	{
	}
}
