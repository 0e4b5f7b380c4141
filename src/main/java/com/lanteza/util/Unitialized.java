/*
 * Holds one value that may be absent: get returns the caller's default while it is null, and
 * toString shows the value's runtime class and text.
 */
package com.lanteza.util;

public class Unitialized<T> 
{
	private T value = null;

	public Unitialized() 
	{
		
	}
	
	public Unitialized(T value)
	{
		this.value = value;
	}
	
	public void set(T value)
	{
		this.value = value;
	}
	
	public T get(T defaultValue)
	{
		if (value == null)
			return defaultValue;
		return value;
	}
	
	@Override
	public String toString()
	{
		if (value == null)
			return Base64.replace(36, "");
		
		return value.getClass().toString() + Base64.replace(2501, "") + value.toString();
	}
	
}
