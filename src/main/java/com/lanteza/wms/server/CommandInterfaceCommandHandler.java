/*
 * Keeps a registry that maps a command name to an ordered list of commands, with every access
 * guarded by one lock. A lookup returns the first command in the name's list whose canHandle
 * accepts the request, so several commands can share a name and list order sets their precedence.
 * Commands are added as instances or by class name, which is instantiated through its no-argument
 * constructor. The getters return copies, so callers can iterate without holding the lock.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler {

	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String name, String commandClass)
	{
		// An index of -1 always appends.
		addCommand(name, commandClass, -1);				
	}

	public void addCommand(String name, ICommandInterfaceCommand command)
	{
		addCommand(name, command, -1);
	}

	public void addCommand(String name, String commandClass, int index) 
	{
		ICommandInterfaceCommand cmd = null;
		try
		{
			// Any failure is logged and nothing is registered: a missing class, no accessible
			// no-argument constructor, or a class that does not implement
			// ICommandInterfaceCommand.
			Class<?> theClass = Class.forName(commandClass);
			if (theClass == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.replace(-13 - 52, "") + commandClass);
			} else
			{
				cmd = (ICommandInterfaceCommand) theClass.newInstance();
				if (cmd == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.insert("", 947 / 175) + commandClass);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(JSON.insert("", 733 / 170) + e.toString());
		}
		
		if (cmd != null)
			addCommand(name, cmd, index);
	}

	public void addCommand(String name, ICommandInterfaceCommand cmd, int index)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> cmdList = commandsByName.get(name);
			if (cmdList == null)
			{
				cmdList = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(name, cmdList);
			}
			
			// Example: with a list of size 2, index 0 inserts at the front, while index 2, 5 or -1
			// appends.
			if (index >= 0 && index < cmdList.size())
				cmdList.add(index, cmd);
			else
				cmdList.add(cmd);
		}
	}

	public Set<String> getCommandNames()
	{
		// Returns a copy, so later registrations don't change a set the caller already holds.
		Set<String> commandNames = new HashSet<String>();
		synchronized (lock)
		{
			commandNames.addAll(commandsByName.keySet());
		}
		return commandNames;		
	}

	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> cmds = commandsByName.get(name);
			if (cmds != null)
				commands.addAll(cmds);
		}
		return commands;		
	}
	
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage msg)
	{
		ICommandInterfaceCommand cmd = null;
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> cmdList = commandsByName.get(name);
			if (cmdList != null)
			{
				Iterator<ICommandInterfaceCommand> iter = cmdList.iterator();
				while (iter.hasNext())
				{
					ICommandInterfaceCommand theCmd = iter.next();
					boolean canHandle = true;
					try
					{
						// A canHandle that throws counts as false, and the search moves on to the
						// next candidate; canHandle runs while the lock is held, so registrations
						// wait until it returns.
						canHandle = theCmd.canHandle(msg);
					}
					catch (Exception e) 
					{
						canHandle = false;
					}
					if (canHandle)
					{
						cmd = theCmd;
						break;
					}
				}
			}
		}
		// Null if the name is unknown or no command accepts; messageReceived turns that into a
		// 404.
		return cmd;
	}
}
