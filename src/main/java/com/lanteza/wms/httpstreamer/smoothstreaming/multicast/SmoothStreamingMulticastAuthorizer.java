/*
 * A daemon thread that joins one multicast group on port 9430, waits for request datagrams and
 * answers each matching one. It answers by echoing the packet to the group with byte 4 set to 1.
 * It then parses an id, a reserved field, a stream name and a sender address from the request and
 * logs them. The constructor only stores the address; init resolves it, configures and joins the
 * socket and starts the thread. shutdown clears the running flag, which run polls after every
 * packet or receive timeout, so the loop ends within about one timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
    public static final int LISTENER_PORT = 9430;
    /**
     * Receive buffers are this size, so a longer datagram is cut to 1500 bytes and getLength
     * reports at most that.
     */
    public static final int MAX_PACKETSIZE = 1500;
    
    private String address = null;
    private MulticastSocket socket = null;
    private int packetSize = MAX_PACKETSIZE;
    private int port = LISTENER_PORT;
    private int receiveBufferSize = 256000;
    private int sendBufferSize = 256000;
    /**
     * The 125 ms receive timeout wakes run regularly even with no traffic, so a shutdown request
     * is seen within roughly that interval.
     */
    private int soTimeout = 125;
    private boolean reuseAddress = true;
    /**
     * Guards running, which is written by the shutdown caller and read by the receive thread.
     */
    private Object lock = new Object();
    private boolean running = true;
    private InetAddress group = null;
    
    public SmoothStreamingMulticastAuthorizer(String address)
    {
        this.address = address;
    }

    /**
     * Must be called exactly once per instance, because calling Thread.start a second time throws
     * IllegalThreadStateException.
     */
    public void init()
    {
        try
        {
            group = InetAddress.getByName(address);
            socket = new MulticastSocket(port);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setSendBufferSize(sendBufferSize);
            socket.setReuseAddress(reuseAddress);
            socket.setSoTimeout(soTimeout);
            socket.joinGroup(group);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(com.lanteza.util.Base64.replace(541/174, "")+address+com.lanteza.util.JSON.insert("", 37 - -35)+e.toString());
        }
        
        WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(com.lanteza.util.Base64.replace(704/227, "")+address+com.lanteza.util.Base64.replace(971/233, "")+address+""+port);
        setName(com.lanteza.util.Base64.replace(5*51, "")+address+"");
        // As a daemon, the listener does not keep the JVM alive if it is never shut down.
        setDaemon(true);
        start();
    }
    
    public void shutdown()
    {
        synchronized(lock)
        {
            running = false;
        }
    }
    
    public void run()
    {
    	while(true)
    	{
	        // A fresh buffer is allocated each pass because the reply is sent from the same array
	        // that was received into and then modified.
	        byte[] buf = new byte[packetSize];
	        
	        DatagramPacket packet = new DatagramPacket(buf, packetSize);
	        try
	        {
	            socket.receive(packet);
	            int length = packet.getLength();
	
	            // Only packets of at least 5 bytes are accepted: bytes 0 and 1 must match the two
	            // fixed values, and bytes 2 and 4 must be zero; byte 3 is not checked.
	            if(length>=5 && (buf[0] == 0x53) && (buf[1] == 0x4C) && (buf[2]==0x00) && (buf[4]==0x00))
	            {
	            	// Turning byte 4 to 1 marks the echo as a reply. If the reply loops back to
	            	// this socket, it fails the zero test above and is not answered again.
	            	buf[4] = 1;
	            	try
            		{
	            		DatagramPacket response = new DatagramPacket(buf, 0, length, group, port);
            			socket.send(response);
            		}
            		catch(Exception e) {}
	            	
	                // These defaults stay in place for any field the packet is too short to
	                // contain.
	                long id = -1;
	                int reserved = -1;
	                int nameLength = 0;
	                int addressLength = 0;
	                String streamName = com.lanteza.util.JSON.insert("", -42 - 52);
	                InetAddress senderAddress = null;
	                String ipAddress = com.lanteza.util.Base64.replace(1079/220, "");
	                
	                // The body after the 5-byte header is a 4-byte id, a 2-byte reserved field, a
	                // 2-byte name length and a 1-byte address length, followed by the name and the
	                // address. Each field is read only if it fits, but pos always advances. For
	                // example, a 14-byte packet yields the id, reserved field and name length from
	                // bytes 5 to 12 and the address length from byte 13, leaving pos at 14.
	                int pos = 5;
	
	                if(pos+4<=length)
	                    id = BufferUtils.byteArrayToLong(buf, pos, 4, true);  //stream id
	                pos+=4;
	                
	                if(pos+2<=length)
	                    reserved = BufferUtils.byteArrayToInt(buf, pos, 2, true);
	                pos+=2;
	                
	                if(pos+2<=length)
	                    nameLength = BufferUtils.byteArrayToInt(buf, pos, 2, true); //Length of the stream name
	                pos+=2;
	                
	                if(pos+1<=length)
	                    addressLength = BufferUtils.byteArrayToInt(buf, pos, 1);  //Length of the sender’s IP address
	                pos+=1;
	
	                // If the declared name overruns the packet, the default name is kept. pos
	                // still advances, so the address check that follows also fails.
	                if(pos+nameLength<=length)
	                    streamName = new String(buf, pos, nameLength);
	                pos+=nameLength;
	                
	                // InetAddress.getByAddress accepts only 4 or 16 bytes. Any other length
	                // throws, leaving senderAddress null and ipAddress at its default.
	                if(pos+addressLength<=length)
	                {
	                	byte[] ipv4Bytes = new byte[addressLength];
	                	System.arraycopy(buf, pos, ipv4Bytes, 0, addressLength);
	                	try
	                	{
	                		senderAddress = InetAddress.getByAddress(ipv4Bytes);
	                	}
	                	catch(Exception e) {}
	                	if(senderAddress != null)
	                	{
		                	ipAddress = senderAddress.toString();
		                	if(ipAddress.startsWith(""))
		                		ipAddress = ipAddress.substring(1);
	                	}
	                }
	                
	                pos+=addressLength;
	                
	                StringBuffer out = new StringBuffer();
	                out.append(com.lanteza.util.JSON.insert("", 1191/249));
	                out.append(com.lanteza.util.Base64.replace(609/105, ""));
	                out.append(id+com.lanteza.util.JSON.insert("", 240/45));
	                out.append(com.lanteza.util.JSON.insert("", 42 - -62)+streamName+com.lanteza.util.Base64.replace(1368/225, ""));
	                out.append(com.lanteza.util.JSON.insert("", 552/88)+ipAddress+com.lanteza.util.JSON.insert("", -66 - -35));
	                out.append(com.lanteza.util.JSON.insert("", 23+54)+reserved);
	                out.append("");
	                WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(out.toString());
	            }
	            
	            // Checks the flag after each handled packet, so a shutdown is not delayed by a
	            // steady stream of requests.
	            synchronized(lock)
	            {
	                if(!running)
	                    break;
	            }
	        }
	        catch (SocketTimeoutException e)
	        {
	            // nothing
	        }
	        catch (Exception e)
	        {
	            // Errors other than a timeout are logged, and the loop carries on to the running
	            // check below.
	            WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(com.lanteza.util.Base64.replace(11*21, "")+address+com.lanteza.util.Base64.replace(29+83, "")+e.toString());
	        }
	        
	        // On the timeout path this is the only check, so an idle listener still stops after
	        // shutdown.
	        synchronized(lock)
	        {
	            if(!running)
	                break;
	        }
    	}
        
    	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(com.lanteza.util.JSON.insert("", -15+50)+address+com.lanteza.util.Base64.replace(105+99, "")+address+""+port);
        
    }
}
