/*
 * Runs a small TCP status responder on a background thread. run() binds the first free port
 * counting down from 7800 to 7701, then accepts connections and hands each socket to its own
 * ClientCommunicator thread. A client must send the line MQTEST; it gets back MARKETQ, then
 * key=value lines from writeStatus about the build, the Java runtime and the server connection,
 * and then the socket is closed. start2 and stopServer manage one static instance under the class
 * lock. close sets the closed flag before closing the socket, so the accept loop treats the
 * resulting exception as shutdown.
 */
package com.lanvofen.livecharts.utils.mqtest;

import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.util.BuildInformation;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class MQTestServer extends Thread
{
	static final Logger logger = Logger.getLogger(MQTestServer.class);

	private static MQTestServer instance = null;

	/**
	 * Replaces any running instance: the old listener is closed before the new thread is created,
	 * so the static field holds at most one instance. Thread.start puts the port search and the
	 * accept loop on the new thread.
	 */
	public static synchronized void start2()
	{
		if ( instance != null )
		{
			stopServer();
		}

		instance = new MQTestServer();
		instance.start();
	}

	public static synchronized void stopServer()
	{
		if ( instance != null )
		{
			instance.close();
			instance = null;
		}
	}

	private static String versionString = null;

	/**
	 * Builds the text form of the about page once and caches it. The HTML read from the resource
	 * URL is converted to plain text and cut just before the first "Java", if there is one. It is
	 * synchronized on the class, so concurrent first calls build it only once.
	 */
	private static synchronized String getVersionString()
	{
		if ( versionString == null )
		{
			final URL aboutURL = ResourceManager.getAboutUrl();
			versionString = CommonUtils.htmlToText(
						CommonUtils.readUrlContent(aboutURL).toString() );
			final int pos = versionString.indexOf( "Java" );
			if ( pos != -1 )
				versionString = versionString.substring( 0, pos );
		}
		return versionString;
	}

	private ServerSocket serverSocket = null;
	/**
	 * This is the starting port. run() decrements it after each failed bind, so after a successful
	 * bind it holds the port actually in use.
	 */
	private int port = 7800;
	private boolean closed = false;

	public void run()
	{
		// open port to listen
		boolean portOpened = false;
		// Tries ports from 7800 downward. For example, if 7800 and 7799 fail, the loop binds 7798.
		// If 7701 also fails, port drops to 7700, the condition ends the loop and portOpened stays
		// false.
		do
		{
			try
			{
				logger.info( "Opening port " + port );
				serverSocket = new ServerSocket( port );
				portOpened = true;
			}
			catch ( Exception e )
			{
				logger.warn( "Error while opening port - " + e.getMessage() );
			}
			if ( !portOpened )
				--port;
		}
		while ( !portOpened && port >= 7701 );

		if ( portOpened )
		{
			logger.info( "Listening on port " + port );
			// Each accepted socket gets its own thread, so one slow client does not hold up the
			// next accept.
			while ( !closed )
			{
				try
				{
					final Socket socket = serverSocket.accept();
					final ClientCommunicator communicator = new ClientCommunicator( this, socket );
					communicator.start();
				}
				catch ( Exception e )
				{
					// close() sets closed and then closes the socket, which makes the blocked
					// accept throw. The flag separates that expected shutdown from a real failure.
					if ( closed )
						logger.info( "Closed server socket" );
					else
						logger.error( "", e );
				}
			}
		}
		else
		{
			serverSocket = null;
			logger.error( "Can not open ports in rage [7701 - 7800]" );
		}
	}

	/**
	 * Writes one key=value line per item. Build fields print empty values when no build
	 * information exists, and the connection lines appear only when the session has a
	 * ServerStatusSession facet. Synchronizing on the server makes concurrent client replies run
	 * one at a time.
	 */
	final synchronized void writeStatus( final PrintStream out )
	{
		final LiveChartState state = LiveChartState.getInstance();
		final BuildInformation buildInfo = 
				state.getLcPadContainer().getBuildInformation();

		out.println( "VERSION=" + (buildInfo != null ? buildInfo.getProductVersion() : "") );
		out.println( "BUILD=" + (buildInfo != null ? buildInfo.getBuildNumber() : "") );
		out.println( "BUILD_DATE=" + (buildInfo != null ? buildInfo.getBuildDate() : "") );

		out.println( "JAVA_VERSION=" + System.getProperty("java.version") );
		out.println( "JAVA_VENDOR=" + System.getProperty("java.vendor") );

		final ServerStatusSession serverStatusSession =
			(ServerStatusSession)state.getSession().getFacet( ServerStatusSession.class );
		if ( serverStatusSession != null )
		{
			out.println( "CONNECTED=" + serverStatusSession.isConnected() );
			out.println( "SERVER_ADDRESS=" + serverStatusSession.getServerAddress() );
			out.println( "SERVER_PORT=" + serverStatusSession.getServerPort() );
			out.println( "SERVER_PORT_DESC=" + serverStatusSession.getServerPortDescription() );
			out.println( "LOCAL_IP=" + serverStatusSession.getLocalAddress() );
		}
	}

	private void close()
	{
		try
		{
			// The flag is set before the socket is closed so the accept loop already sees closed
			// when its accept call fails.
			closed = true;
			if ( serverSocket != null )
				this.serverSocket.close();
		}
		catch ( Exception e )
		{
			logger.error( "", e );
		}
	}

	/// worker thread created for each client
	static final class ClientCommunicator extends Thread
	{
		private Socket socket;
		private MQTestServer server;

		ClientCommunicator( final MQTestServer server, final Socket socket )
		{
			this.server = server;
			this.socket = socket;
		}

		/**
		 * Handles exactly one exchange: it reads a single line and replies only if that line is
		 * exactly MQTEST. The socket is closed in finally whether the handshake succeeded, was
		 * rejected or threw.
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
				if ( !line.equals( "MQTEST" ) )
				{
					MQTestServer.logger.warn( "Wrong client message: " + line );
					return;
				}

				final OutputStream os = this.socket.getOutputStream();
				out = new PrintStream( os );
				// MARKETQ goes before the status lines so the client can recognise the reply.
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
}
