/*
 * Starts a server from a temporary home directory whose conf folder holds only a small Server.xml
 * and VHosts.xml. It checks that the server runs and reports the configured admin GUID. It then
 * sends an unsigned request to the command port and expects a refusal. Finally it stops the server
 * and waits until the port no longer accepts connections.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class BootstrapTest
{
	@Test
	public void startsServesTheCommandPortAndStops() throws Exception
	{
		int port;
		// Binding to port 0 asks the OS for a free port. The port number is read and the probe
		// socket is closed, so the command interface can bind that port.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		File home = Files.createTempDirectory("lanteza-home").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		Files.writeString(new File(conf, "Server.xml").toPath(), "<Root><CommandInterface><IpAddress>127.0.0.1</IpAddress><Port>" + port + "</Port></CommandInterface><AdminGUID>test-guid</AdminGUID></Root>");
		Files.writeString(new File(conf, "VHosts.xml").toPath(), "<Root><VHost><Name>_defaultVHost_</Name><ConfigDir>" + home.getPath() + "</ConfigDir></VHost></Root>");

		Server server = Bootstrap.startServer(home.getPath());
		assertTrue(server.isRunning());
		assertEquals("test-guid", server.getAdminGUID());

		// an unsigned command is refused by the command interface's authentication
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			out.write("GET /?=vhoststatus HTTP/1.1\r\n\r\n".getBytes("UTF-8"));
			out.flush();
			InputStream in = socket.getInputStream();
			StringBuilder sb = new StringBuilder();
			int c;
			// Reads one byte at a time until the blank line that ends the headers, or until end of
			// stream. The 5000 ms read timeout keeps a silent server from hanging the test.
			while (sb.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0)
				sb.append((char) c);
			// The received text is passed as the failure message, so a wrong answer shows what
			// actually came back.
			assertTrue(sb.toString().startsWith(" 404 "), sb.toString());
		}

		server.stopServer();
		assertFalse(server.isRunning());
		assertTrue(portCloses(port));
	}

	/**
	 * Polls up to 100 times, 20 ms apart (about 2 s in all). It returns true on the first
	 * connection attempt that fails, because a successful connect means the listener is still
	 * open.
	 */
	private static boolean portCloses(int port) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				Thread.sleep(20);
			}
			catch (java.io.IOException e)
			{
				return true;
			}
		}
		return false;
	}
}
