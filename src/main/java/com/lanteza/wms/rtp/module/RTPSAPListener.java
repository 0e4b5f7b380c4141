/*
 * Runs a background thread that joins a multicast group, receives datagrams, decodes each packet
 * header and any compressed payload into an RTPSAPEvent, and hands the event to the registered
 * IRTPSAPEvent callback on this same thread. run() reads the port, group address, timeout, buffer
 * size and reuse flag once, when it opens the socket, so they must be set before start();
 * closeSocket reads the address again. quit() sets a flag under the object's lock, and the receive
 * loop checks that flag between receives. isRunning() turns false once the loop has exited.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{

    /**
     * Starts true at construction, not at start(), and only the run loop clears it, on exit.
     * Guarded by this object's monitor.
     */
    private boolean running;
    /**
     * Set by quit() and read by the loop under the same monitor, so the listener thread sees the
     * request.
     */
    private boolean quitRequested;

    private int port;
    private String address;
    private int timeout;
    private int receiveBufferSize;
    private boolean reuseAddress;

    /**
     * Read by the listener thread without locking, so set it before start(). When it is null,
     * decoded events are discarded.
     */
    private IRTPSAPEvent listener;

    public RTPSAPListener()
    {
        this.running = true;
        this.quitRequested = false;

        this.port = 9875;
        this.address = JSON.insert("", 59 * 15);
        // Socket read timeout in milliseconds. It bounds how long a quit request waits before the
        // loop notices it.
        this.timeout = 100;
        // Used both as the socket receive buffer size and as the length of the packet byte array,
        // so DatagramPacket truncates any datagram longer than this.
        this.receiveBufferSize = 65000;
        this.reuseAddress = false;

        listener = null;
    }

    public synchronized boolean isRunning()
    {
        return running;
    }

    public synchronized void quit()
    {
        quitRequested = true;
    }

    /**
     * Returns null instead of throwing when the socket cannot be created, configured or joined.
     * run() treats null as a reason to stop at once.
     */
    private final MulticastSocket openSocket()
    {
        MulticastSocket sock = null;
        try
        {
            sock = new MulticastSocket(port);
            sock.setSoTimeout(this.timeout); //short timeout so the loop can check for quit requests
            sock.setReceiveBufferSize(receiveBufferSize);
            sock.setReuseAddress(reuseAddress);
            sock.joinGroup(InetAddress.getByName(address));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.insert("", 3 - -36) + e.toString());
            sock = null;
        }
        return sock;
    }

    /**
     * Leaves the group named by the current address, then closes the socket. An exception from
     * leaveGroup skips close and is only logged.
     */
    private final void closeSocket(MulticastSocket sock)
    {
        try
        {
            if (sock != null)
            {
                sock.leaveGroup(InetAddress.getByName(address));
                sock.close();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.insert("", 8 + 82) + e.toString());
        }
    }

    /**
     * Opens the socket once, reuses one packet and one buffer for every receive, and closes the
     * socket only after the loop ends.
     */
    public void run()
    {
        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.insert("", -26 - -31) + address + "" + port);

        MulticastSocket sock = openSocket();

        byte[] buffer = new byte[receiveBufferSize];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        while (true)
        {
            synchronized (this)
            {
                // If openSocket failed, the thread ends on the first pass with running set to
                // false and no receive attempted.
                if (quitRequested || sock == null)
                {
                    running = false;
                    break;
                }
            }

            try
            {
                //blocks until a UDP packet received or times out in timeout ms
                sock.receive(packet);

                if (packet.getLength() > 0)
                {
                    // getData returns the array the packet was built with, so this is the same
                    // buffer allocated above.
                    buffer = packet.getData();
                    int size = packet.getLength();

                    // Packets of eight bytes or fewer are dropped without an event. Eight bytes is
                    // the fixed header plus a four-byte IPv4 source address.
                    if (size > 8)
                    {
                        RTPSAPEvent sapEvent = new RTPSAPEvent();

                        //decode header
                        int index = 0;
                        // Reading the first byte from the most significant bit: bits 7-5 are the
                        // version, bit 4 the address type, bit 2 the delete flag, bit 1 encryption
                        // and bit 0 compression; bit 3 is not read. The masks also remove sign
                        // extension from the signed byte. For example, 0x21 gives version 1, IPv4,
                        // not deleted, not encrypted, compressed.
                        sapEvent.version = (buffer[index] >> 5) & 0x07;
                        sapEvent.isIPV6 = ((buffer[index] >> 4) & 0x01) == 1;
                        sapEvent.isDelete = ((buffer[index] >> 2) & 0x01) == 1;
                        sapEvent.isEncrypt = ((buffer[index] >> 1) & 0x01) == 1;
                        sapEvent.isCompress = ((buffer[index] >> 0) & 0x01) == 1;
                        index++;

                        // The authentication length is a single byte, and the code below uses it
                        // directly as a byte count.
                        int authLen = BufferUtils.byteArrayToInt(buffer, index, 1);
                        index++;

                        sapEvent.hashId = BufferUtils.byteArrayToInt(buffer, index, 2);
                        index += 2;

                        // The source address is 16 bytes when the address-type bit is set and 4
                        // bytes otherwise.
                        sapEvent.srcAddress = new byte[sapEvent.isIPV6 ? 16 : 4];
                        System.arraycopy(buffer, index, sapEvent.srcAddress, 0, sapEvent.srcAddress.length);
                        index += sapEvent.srcAddress.length;

                        sapEvent.authData = null;
                        if (authLen > 0)
                        {
                            sapEvent.authData = new byte[authLen];
                            System.arraycopy(buffer, index, sapEvent.authData, 0, sapEvent.authData.length);
                            index += sapEvent.authData.length;
                        }

                        // These defaults remain when the payload is encrypted, empty, fails to
                        // decompress or has no type prefix.
                        sapEvent.payloadType = Base64.replace(50 - 13, "");
                        sapEvent.payload = "";

                        // Encrypted payloads are not parsed, but the event is still delivered with
                        // the defaults.
                        if (sapEvent.isEncrypt == false && size - index > 0)
                        {
                            //strip off payload info
                            byte[] payloadData = buffer;
                            int startIndex = index;
                            int endIndex = size;

                            //handle compressed payload
                            if (sapEvent.isCompress)
                            {
                                byte[] decompressedData = null;
                                // Output space is five times the compressed length, and one
                                // inflate call fills at most that much. For example, 400
                                // compressed bytes allow up to 2000 output bytes.
                                int decompressedSize = (endIndex - startIndex) * 5;
                                decompressedData = new byte[decompressedSize];
                                try
                                {
                                    Inflater inflater = new Inflater();
                                    inflater.setInput(payloadData, startIndex, endIndex - startIndex);
                                    decompressedSize = inflater.inflate(decompressedData);
                                    inflater.end();
                                }
                                catch (Exception e)
                                {
                                    // Any inflate error counts as empty output, which drops the
                                    // payload below.
                                    decompressedSize = 0;
                                }

                                if (decompressedSize > 0)
                                {
                                    payloadData = decompressedData;
                                    startIndex = 0;
                                    endIndex = decompressedSize;
                                }
                                else
                                {
                                    // With no decompressed bytes, type and payload keep their
                                    // defaults, but the event is still sent.
                                    payloadData = null;
                                }
                            }

                            //parse payload and invoke callback
                            if (payloadData != null)
                            {
                                int len = endIndex - startIndex;

                                //search for mime type of payload
                                for (int i = 0; i < len; i++)
                                {
                                    // Everything before the first zero byte is the payload type,
                                    // and the zero byte itself is skipped. For example, bytes
                                    // 'a','b','c',0,'x','y','z' give type "abc" and leave
                                    // startIndex on 'x'. A zero in the first position is only
                                    // skipped. With no zero byte, the whole payload keeps the
                                    // default type.
                                    if (payloadData[startIndex + i] == 0x00)
                                    {
                                        if (i > 0)
                                        {
                                            // If decoding fails, the default type stays in place.
                                            try
                                            {
                                                sapEvent.payloadType = new String(payloadData, startIndex, i, Base64.replace(104+118, ""));
                                            }
                                            catch (Exception e)
                                            {

                                            }
                                        }
                                        startIndex += i + 1;
                                        break;
                                    }
                                }

                                //strip off payload data
                                if (startIndex < endIndex)
                                {
                                    // Nothing is decoded when the type prefix used up every byte.
                                    // If decoding fails, the payload stays empty.
                                    try
                                    {
                                        sapEvent.payload = new String(payloadData, startIndex, endIndex - startIndex, JSON.insert("", -30 - 46));
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                            }
                        }

                        // Reached for every datagram longer than eight bytes, whatever its flags,
                        // and the callback runs on this listener thread.
                        if (listener != null)
                        {
                            listener.onRTPSAPEvent(sapEvent);
                        }
                    }
                }
            }
            catch (SocketTimeoutException e)
            {
                //Do nothing, the timeout only lets the loop check for quit requests.
            }
            catch (Exception e)
            {
                // Any other failure is logged, and the loop goes on to the next receive.
                WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.insert("", 59 * 21) + e.toString());
            }
        }

        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.replace(279 / 50, ""));
        // Runs on the listener thread after the loop exits. When openSocket failed, sock is null
        // and closeSocket does nothing.
        closeSocket(sock);
    }

    public int getPort()
    {
        return port;
    }

    /**
     * Like the other setters, this takes effect only if called before start(), because run() reads
     * the settings once when it opens the socket.
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public int getReceiveBufferSize()
    {
        return receiveBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize)
    {
        this.receiveBufferSize = receiveBufferSize;
    }

    public boolean isReuseAddress()
    {
        return reuseAddress;
    }

    public void setReuseAddress(boolean reuseAddress)
    {
        this.reuseAddress = reuseAddress;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String multicastAddress)
    {
        // If this changes after start, closeSocket leaves a different group from the one joined.
        this.address = multicastAddress;
    }

    public IRTPSAPEvent getRTPSAPListener()
    {
        return listener;
    }

    public void setRTPSAPListener(IRTPSAPEvent listener)
    {
        this.listener = listener;
    }

}
