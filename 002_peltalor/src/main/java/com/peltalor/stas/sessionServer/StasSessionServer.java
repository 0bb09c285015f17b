/*
 * Wires a session to the client message protocol. The field initializers register the handshaker
 * first. The constructor then builds the data loader and runs its init(), so reference data and
 * its sequence numbers exist before the login, report, order, price, strategy and contract
 * handlers are built. startServer() accepts clients on a daemon thread, and dispose() stops the
 * server and unregisters the handlers. main() runs a standalone server on port 4444 with a session
 * from the factory, a price feed, control fills and a sample validator.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Fill;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderQueue;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Order;
import com.peltalor.api.OrderValidator;
import com.peltalor.api.PriceFeedAddress;
import com.peltalor.api.PriceFeedFactory;
import com.peltalor.api.Session;
import com.peltalor.api.SessionFactory;
import com.peltalor.api.demo.DemoSession;
import com.peltalor.stas.ClientConnection;
import com.peltalor.stas.StasClientConnection;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionListener;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.util.ApplicationType;
import com.peltalor.util.Disposable;
import com.peltalor.util.config.Config;

import java.io.IOException;

/** 
 * Standalone hub if you intend to access a session
 * from multiple clients.
 * <p>
 * Your trading application should call the startServer() to
 * enable your clients to connect. 
 * <pre><code>
 * StasSessionServer server = new StasSessionServer(myActiveSession,someAvailablePort);
 * server.startServer();
 * </code></pre>
 */
public class StasSessionServer implements Disposable {

    private Session session;
    private SessionDataLoader dataLoader;
    /**
     * Field initializers run before the constructor body, so the handshaker starts listening as
     * soon as the server object exists.
     */
    private Handshaker handshaker = new Handshaker();
    private OrderIdManager orderIdManager = new OrderIdManager();
    private OrderRouter orderRouter;
    private PriceRouter priceRouter;
    private StrategyRouter strategyRouter;
    private LoginHandler loginHandler;
    private ReportHandler reportHandler;
    private int port;
    private ContractRouter contractRouter;

    public StasSessionServer(Session s, int port) {
        this.session = s;
        this.port = port;
        // The session is assigned before this line because the loader's constructor reads it
        // through this server.
        dataLoader = new SessionDataLoader(this);
        dataLoader.init();
        // The login and report handlers share the loader, so both send the data it cached during
        // init().
        loginHandler = new LoginHandler(dataLoader);
        reportHandler = new ReportHandler(dataLoader);
        orderRouter = new OrderRouter(this);
        priceRouter = new PriceRouter(this);
        strategyRouter = new StrategyRouter(this);
        contractRouter = new ContractRouter(this, dataLoader);
    }

    /** 
     * Sets the validator that the session's order manager consults for new orders and amendments.
     */
    public void setOrderValidator(OrderValidator validator) {
        session.getOrderManager().setOrderValidator(validator);
    }

    public Session getSession() {
        return session;
    }

    /**
     * One counter serves every message sequence number; it starts at 0, and each call returns the
     * current value and then increments it.
     */
    private int sequenceNumber = 0;
    public int getNextSequenceNumber()
    {
        return sequenceNumber++;
    }

    /**
     * Because the message handlers are static, a handler left registered here would keep reacting
     * to messages after this server is gone.
     */
    public void dispose() {
        StasClientConnection.stopServer();
        orderRouter.dispose();
        // the collaborators stop taking the messages of every connection
        com.peltalor.stas.StasHandshake.MESSAGE_HANDLER.removeListener(handshaker);
        loginHandler.dispose();
        com.peltalor.stas.ReportDownloadRequest.MESSAGE_HANDLER.removeListener(reportHandler);
        com.peltalor.stas.StasPriceSubscription.MESSAGE_HANDLER.removeListener(priceRouter);
        com.peltalor.stas.STASContractDate.MESSAGE_HANDLER.removeListener(strategyRouter);
        com.peltalor.stas.StasPreAllocatedOrderIDs.MESSAGE_HANDLER.removeListener(orderIdManager);
        contractRouter.dispose();
        // controlFills is set only by listenForFills(), so a server that never called it passes
        // null here.
        StasFill.MESSAGE_HANDLER.removeListener(controlFills);
    }

    private class ClientConnectionListener implements StasConnectionListener
	{
		public void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
			System.out.println("Client connection: " + newState);
		}

		public void messagesReceived(int count) 
		{
			// Example: counts of 100 and 200 are printed and 150 is not; a count of 0 would also
			// print.
			if (count % 100 == 0)
			{
				System.out.println("received " + count + " messages from Client");
			}
		}
	}
    
    /**
     * Starts the session server. To stop the session server, call dispose().
     */
    public void startServer() throws IOException {
        // Listening runs on its own thread so startServer() returns at once. An IOException while
        // listening is only printed, and the caller is never told that the server failed.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
					StasClientConnection.listen(port, new ClientConnectionListener() );
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        });
        // A daemon thread does not stop the JVM from exiting, so an embedding application must
        // keep a non-daemon thread running for clients to be served.
        t.setDaemon(true);
        t.start();
    }

    /**
     * A convenience method to query the number of currently connected clients.
     */
    public int getNumberOfClients() {
        return StasClientConnection.getClientCount();
    }

    public static void main(String[] args) throws Exception {


        Config.init(ApplicationType.JAPI_SERVER, "1.0", "Demo");

        Session s = SessionFactory.getInstance().createSession();
        
        /*
         *  Create price feed from API for JAPI
         */
        PriceFeedFactory priceFeedFactory = PriceFeedFactory.getPriceFeedFactory();

        StasSessionServer stasSessionServer = new StasSessionServer(s, 4444);

        // Control fills are registered before listening starts, so they are handled from the first
        // connection on.
        stasSessionServer.listenForFills();

        if (priceFeedFactory != null) {

            OrderQueue queue = priceFeedFactory.getPriceFeed();
            queue.subscribe((PriceFeedAddress[]) null);
            s.setPriceFeed(queue);
        } else {
            System.err.println("You must set Price feed factory ");
        }


        // The sample validator returns a rejection text for exactly 13 lots, for both new orders
        // and amendments, and null for every other lot count.
        stasSessionServer.setOrderValidator(new OrderValidator() {

            public String validateNewOrderRequest( OrderSpecification request)
            {
                if (request.getLots() == 13)
                {
                    return "13 is my unlucky number";
                }
                return null;
            }

            public String validateAmendRequest(Order order, OrderData origData, OrderAmendment amendments) {
                if (amendments.getLots() == 13)
                {
                    return "13 is my unlucky number";
                }
                return null;
            }

            public void orderUpdate(Order order, OrderData data) {
                
            }

			public void fillReceived(Fill fill)
			{
				// Do nothing, you could store this for later examination.
			}
        });

        stasSessionServer.startServer();
        
		// Keeps the main thread alive while the daemon server thread runs
		synchronized (stasSessionServer) 
		{
			stasSessionServer.wait();
		}
    }

    /**
     * Kept in a field so that dispose() can unregister the same listener instance.
     */
    private StasMessageListener<StasFill> controlFills;

    /**
     * Applies the fills sent in over a control connection (see koalasession.SendFillCommand) to
     * the orders they name; the session reports them to the clients like any fill.
     */
    void listenForFills() {
    	controlFills = new StasMessageListener<StasFill>() {
			public void newObject(StasFill f, StasConnection connection) {
				// Fills are applied only when they arrive on a ClientConnection and the session is
				// a DemoSession; otherwise they are dropped without a message.
				if (connection instanceof ClientConnection && session instanceof DemoSession) {
					System.out.println("received control fill");
					((DemoSession) session).fill(f.getOrderPatsId(), f.getLots(), f.getPrice());
				}
			}
    	};
    	StasFill.MESSAGE_HANDLER.addListener(controlFills);
	}

	public static final String DO_NOT_FORWARD_MARKER = "INTERNAL_USE_ONLY";
}
