/*
 * Mutable record of a virtual host's name, config directory, connection limit and visited flag.
 */
package com.lanteza.wms.vhost;

public class VHostItem
{
	private String name = null;
	private String configDir = null;
	private int connectionLimit = 0;
	private boolean visited = false;

	/**
	 * Clears only configDir and connectionLimit; name and visited keep their values.
	 */
	public void reset()
	{
		configDir = null;
		connectionLimit = 0;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public String toString()
	{
		return "VHostItem[" + name + ", " + configDir + ", " + connectionLimit + "]";
	}
}
