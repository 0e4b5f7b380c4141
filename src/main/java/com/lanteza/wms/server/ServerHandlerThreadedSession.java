/*
 * Serialises one session's events onto an Executor so that the handler sees them in arrival order
 * without blocking the I/O thread. addEvent appends to a list under a lock and submits this object
 * to the executor only when no run is pending. run drains the list one event at a time and clears
 * the pending flag when it finds the list empty. The protocol code decides whether the adapter
 * uses this queue at all.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession ioSession = null;
    private ServerHandler serverHandler = null;
    private Executor executor = null;
    /**
     * True from the moment this object is handed to the executor until run finds the list empty.
     * This keeps at most one run per session active, which preserves event order.
     */
    private boolean scheduled = false;
    private Object lock = new Object();
    /**
     * Starts at 0, the value isProtocolUnknown() reports. It changes only through setProtocol.
     */
    private int protocol = 0;
    private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
    
    public ServerHandlerThreadedSession(IoSession ioSession, ServerHandler serverHandler, Executor executor)
    {
    	this.ioSession = ioSession;
    	this.serverHandler = serverHandler;
    	this.executor = executor;  	    	
    }
    
    public boolean isThreaded()
    {
    	// protocols whose events are queued to the executor
    	return (protocol == 1 || protocol == 4 || protocol == 16 || protocol == 17);
    }
    
    public boolean isProtocolUnknown()
    {
    	return (protocol == 0);
    }
    
    public void setProtocol(int protocol)
    {
        this.protocol = protocol;
    }
        
    public void addEvent(int eventType, Object message, IdleStatus state, Throwable cause)
    {
    	synchronized(lock)
    	{
    		boolean skipEvent = false;
    		
    		// consecutive idle events are collapsed into one
    		if (eventType == 5)
    		{
    			// The check looks only at the newest event still waiting. For example, [message,
    			// idle] drops a new idle event, but [idle, message] keeps it. An idle event
    			// already taken by run no longer counts.
    			if (events.size() > 0 && events.getLast().getType() == 5)
    				skipEvent = true;
    		}

    		if (!skipEvent)
    		{
    	    	ServerHandlerEvent event = new ServerHandlerEvent(eventType, message, state, cause);
    	    	
    	    	events.add(event);
    	    	
    	    	// If run is already scheduled or draining, appending is enough, because run polls
    	    	// again before it exits.
    	    	if (!scheduled)
    	    	{
    	    		scheduled = true;
    	    		executor.execute(this);
    	    	}
    		}
    	}
    }
    
    @Override
	public void run()
	{
		ServerHandlerEvent event = null;

		while(true)
		{	
			synchronized(lock)
			{
				// The empty check and clearing the flag share one lock with addEvent. An event
				// added right after the flag clears therefore schedules a fresh run instead of
				// being stranded.
				event = events.poll();
				if (event == null)
				{
					scheduled = false;
					break;
				}
			}

			// The handler is called outside the lock, so the I/O thread can keep adding events
			// while a slow handler call runs.
			try
			{
				switch (event.getType())
				{
					case 1:
						serverHandler.sessionCreated(ioSession);
						break;
						
					case 2:
						serverHandler.sessionOpened(ioSession);
						break;
						
					case 3:
						serverHandler.sessionClosed(ioSession);
						break;
	   
					case 4:
						serverHandler.messageReceived(ioSession, event.getMessage());
						break;
	
					case 5:
						serverHandler.sessionIdle(ioSession, event.getStatus());
						break;
	
					case 6:
						serverHandler.exceptionCaught(ioSession, event.getCause());
						break;
				}
			}
			catch(Exception e)
			{
		    	// A failing handler call is logged at debug level only, and the loop goes on with
		    	// the next event.
		    	WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(JSON.insert("", -14 - -30) + e.toString());
			}
		}
	}

}
