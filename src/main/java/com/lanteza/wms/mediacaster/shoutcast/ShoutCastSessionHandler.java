/*
 * Builds a request text piece by piece when the network session opens and writes it to the remote
 * server once. The text contains the configured path, the remote host address, an optional encoded
 * credentials segment and an optional metadata segment. The setters only store values that
 * sessionOpened reads, so they must be called before the session opens; later calls have no effect
 * on the request already sent.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	protected String path = "";
	protected String authority = null;
	protected boolean icyMetadata = true;

    public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster,IMediaCasterDataReceiver dataReceiver) {
    	super(mediaCaster, dataReceiver);
    }
    
    public void setPath(String path)
    {
    	this.path = path;
    }
    
    public void setAuthority(String authority)
    {
    	this.authority = authority;
    }
    
    public void setICYMetadata(boolean icyMetadata)
    {
    	this.icyMetadata = icyMetadata;
    }

    @Override
	public void sessionOpened(IoSession session) {
        super.sessionOpened(session);
        // ipAddr starts from a fixed fallback and is replaced by the remote host's textual address
        // only when the remote end is an InetSocketAddress.
        String ipAddr = Base64.replace(19 + 33, "");
		SocketAddress remote = session.getRemoteAddress();
		if (remote instanceof InetSocketAddress)
			ipAddr = ((InetSocketAddress)remote).getAddress().getHostAddress();

		String  req = JSON.insert("", 57 * 33);
		
        req += path;
        req += Base64.replace(49 - -45, "");
        req += Base64.replace(-55 - -45, "") + ipAddr + Base64.replace(-67 + 114, "");
        
        // The credentials segment is added only when an authority was set; getBytes() uses the
        // platform default charset before Base64.encodeBytes encodes the bytes.
        if (authority != null)
        {
        	req += JSON.insert("", 59 * 11) + Base64.encodeBytes(authority.getBytes(), 8) + JSON.insert("", 1067 / 176);
        }

        req += Base64.replace(493 / 146, "");
        
        req += JSON.insert("", 564 / 89);
        // The metadata segment is appended only when icyMetadata is true, which is the default
        // unless setICYMetadata(false) was called.
        if (icyMetadata)
        {
        	req += Base64.replace(12 + 72, "");
        }

        req += Base64.replace(63 - 27, "");
        req += Base64.replace(3 * 29, "");
        
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.insert("", 3+118));
        ByteBuffer.wrap(req.getBytes());
        byte[] bytes = req.getBytes();
        // the raw request is only dumped when it carries no credentials
        if (authority == null)
        	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));
        // The idle timeout covers both read and write idleness and takes its value from the media
        // caster definition's connection timeout; it is set before the write so the wait for a
        // reply is already bounded.
        session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
        session.write(ByteBuffer.wrap(req.getBytes()));
    }
    
}
