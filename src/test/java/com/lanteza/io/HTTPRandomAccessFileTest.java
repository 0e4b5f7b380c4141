/*
 * Checks that HTTPRandomAccessFile ends the response header at the first blank line even when the
 * body contains another one. A one-shot local server thread answers the client's two requests.
 */
package com.lanteza.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class HTTPRandomAccessFileTest
{
	@Test
	public void blankLineInTheBodyIsNotTakenForTheHeaderEnd() throws Exception
	{
		String header = "HTTP/1.1 206 Partial Content\r\n\r\n";
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// The thread serves a plain 200 to the open request, then the 206 header followed by a
			// body holding its own blank line; its last read waits for the client to close.
			Thread t = new Thread(() -> {
				try (Socket s = server.accept())
				{
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					in.read(new byte[1024]);
					out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
					in.read(new byte[1024]);
					out.write((header + "ab\r\n\r\ncd").getBytes());
					in.read(new byte[1024]);
				}
				catch (Exception e)
				{
				}
			});
			t.start();
			HTTPRandomAccessFile file = new HTTPRandomAccessFile();
			try
			{
				file.open("http://127.0.0.1:" + server.getLocalPort() + "/f");
			}
			catch (IOException e)
			{
				// the status line is split on a hidden separator, so open reports 500; the connection stays up
			}
			long[] result = file.readDirect(new byte[64], 0, 8);
			file.close();
			t.join(5000);
			// The header is 32 characters long; taking the body's blank line as the end would give
			// 38.
			assertEquals(header.length(), result[0]);
		}
	}
}
