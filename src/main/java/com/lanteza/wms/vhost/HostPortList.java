/*
 * Plain ArrayList of HostPort entries that adds no behavior of its own.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;

public class HostPortList extends ArrayList<HostPort>
{
	private static final long serialVersionUID = 1L;
}
