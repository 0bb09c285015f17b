package com.lanvofen.livecharts.utils.mqtest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

/// worker thread created for each client
final class MQTestServer$ClientCommunicator extends Thread
{
	private Socket socket;
	private MQTestServer server;

	MQTestServer$ClientCommunicator( final MQTestServer server, final Socket socket )
	{
		this.server = server;
		this.socket = socket;
	}

	/**
	 * One exchange per connection. The client sends "MQTEST" and gets "MARKETQ" followed by
	 * key=value status lines. The socket is always closed in finally.
	 */
	public final void run()
	{
		String line;
		PrintStream out;

		try
		{
			MQTestServer.logger.info( "Accepted connection from "
					+ socket.getInetAddress() + ":" + socket.getPort() );

			final InputStream is = this.socket.getInputStream();
			final BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
			line = reader.readLine();
			// Any other first line ends the connection without a reply.
			if ( !line.equals( "MQTEST" ) )
			{
				MQTestServer.logger.warn( "Wrong client message: " + line );
				return;
			}

			final OutputStream os = this.socket.getOutputStream();
			out = new PrintStream( os );
			out.println( "MARKETQ" );
			server.writeStatus( out );
			MQTestServer.logger.info( "Sending reply and version" );
		}
		catch ( Exception e )
		{
			MQTestServer.logger.error( "", e );
		}
		finally
		{
			try
			{
				this.socket.close();
				MQTestServer.logger.info( "Closed client connection" );
			}
			catch ( Exception e )
			{
				MQTestServer.logger.error( "", e );
			}
		}
	}
}
