/*
 * Runs a DDE service named MQDDE that answers client links by delegating to an IJmafDDEDataSource.
 * initializeDDEServer loads the native DDE library, registers the XlTable clipboard format and
 * installs connection and transaction listeners. It then starts the server on a separate thread
 * after a one-second wait. Advise start and stop events map to initItem and deinitItem. Advise and
 * one-shot requests fetch text through getValue and reply with either an XlTable packet or plain
 * bytes. The data source calls notifyDDEServer when a value changes, and dispose stops the server
 * before disposing the data source.
 */
package com.lanvofen.dde;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.Disposable;
import com.pelririo.Coroutine;
import com.pelririo.DdeServer;
import com.pelririo.DdeServerConnectionEvent;
import com.pelririo.DdeServerConnectionEventAdaptor;
import com.pelririo.DdeServerTransactionEvent;
import com.pelririo.DdeServerTransactionEventAdaptor;

public class JavaDDEServer
        implements Disposable
{

  private static final Logger logger = Logger.getLogger(JavaDDEServer.class);

  private DdeServer ddeServer;

  /**
   * Format id returned when XlTable is registered; onAdvReq compares each request's format with it
   * to choose the reply encoding.
   */
  private int clipboardFormat;

  private IJmafDDEDataSource dataSource;
  /**
   * Static and overwritten by each constructor, so the listeners pass initItem whichever server
   * was constructed last.
   */
  private static JavaDDEServer instance;

  public JavaDDEServer(IJmafDDEDataSource dataSource)
  {
    instance = this;
    this.dataSource = dataSource;
  }

  public void initializeDDEServer()
  {
    // Any failure in setup, including a failed library load, is logged below rather than thrown to
    // the caller.
    try
    {
      //register dll
      if (!JavaDDELoader.extractAndLoadDLL())
      {
        throw new Exception("JavaDDEServer exception!");
      }

      clipboardFormat = DdeServer.ddeRegisterClipboardFormat("XlTable");

      ddeServer = new DdeServer();
      ddeServer.setService("MQDDE");
      logger.info("Dde server: service set.");

      ddeServer.addDdeServerConnectionEventListener(
          new DdeServerConnectionEventAdaptor()
      {
        public final void onConnect(DdeServerConnectionEvent event)
        {
          // Connections on unrecognised topics are only logged here, not refused.
          if (dataSource.isTopicRelevant(event.getTopic()))
          {
            logger.info("New Connection established");
          }
          else
          {
            logger.warn("Topic " + event.getTopic() + " is not recognized.");
          }
        }
      });

      ddeServer.addDdeServerTransactionEventListener(
          new DdeServerTransactionEventAdaptor()
      {
        public final void onAdvStart(DdeServerTransactionEvent event)
        {
          if (dataSource.isTopicRelevant(event.getTopic()))
          {
            // False means the item text did not parse into a valid link; the event is then only
            // logged.
            if (dataSource.initItem(event.getTopic(), event.getItem(), instance))
            {
              logger.info("OnAdvStart topic=" + event.getTopic() + " item=" + event.getItem());
            }
            else
            {
              logger.warn("Item " + event.getItem() + " is not recognized.");
            }
          }
          else
          {
            logger.warn("Topic " + event.getTopic() + " is not recognized.");
          }
        }

        public final void onAdvStop(DdeServerTransactionEvent event)
        {
          if (dataSource.isTopicRelevant(event.getTopic()))
          {
            if (dataSource.deinitItem(event.getTopic(), event.getItem()))
            {
              logger.info("OnAdvStop topic=" + event.getTopic() + " item=" + event.getItem());
            }
            else
            {
              logger.warn("Item " + event.getItem() + " is not recognized.");
            }
          }
          else
          {
            logger.warn("Topic " + event.getTopic() + " is not recognized.");
          }
        }

        public final void onAdvReq(DdeServerTransactionEvent event)
        {
          // XlTable requests get a binary table packet, all others plain text
          String value;
          if (event.getFormat() == clipboardFormat)
          {
            event.setRequestedData(buildDataPacket(value = dataSource.getValue(event.getTopic(), event.getItem())));
          } else {
            value = dataSource.getValue(event.getTopic(), event.getItem()); 
            // Plain-text replies encode the string with the platform default charset.
            event.setRequestedData(new String(value).getBytes());
          }
        }

        public final void onRequest(DdeServerTransactionEvent event)
        {
          // One-shot requests are answered exactly like advise requests, the item held only while
          // it is answered, as a request may come without an advise loop.
          dataSource.initItem(event.getTopic(), event.getItem(), instance);
          onAdvReq(event);    
          // Releases the reference taken above; if no advise loop holds the same symbol, its count
          // returns to zero and the record is released.
          dataSource.deinitItem(event.getTopic(), event.getItem());
        }
      });

      //start it
      Thread thread = new Thread(new Runnable()
      {
        public final void run()
        {
          // wait a second before starting the server
          synchronized (this)
          {
            try
            {
              wait(1000);
            }
            catch (InterruptedException ex)
            {
              logger.error("", ex);
            }
          }

          try
          {
            logger.info("Dde server is about to start.");
            ddeServer.start();
            logger.info("Dde server started.");
            logger.info("Waiting for transaction...");
          }
          catch (Exception ex)
          {
            logger.error("Unable to start DDE server", ex);
          }
        }
      });
      thread.start();
    }
    catch (Exception ex)
    {
      logger.error("Unable to initialize DDE server", ex);
    }
  }

  /**
   * The data source passes the client's original item text, so the post names the same topic and
   * item the advise loop was started with.
   */
  public void notifyDDEServer(String topic, String symbolName)
  {
    ddeServer.postAdvise(topic, symbolName);
  }

  /**
   * Builds an XlTable reply: a 13-byte header made of six 16-bit words at offsets 0 to 10 and a
   * length byte at offset 12, followed by the string's bytes. For value "12.5" the packet is 17
   * bytes long, byte 12 holds 4 and bytes 13 to 16 hold the text.
   */
  static byte[] buildDataPacket(String value)
  {
    int packetLength = 13 + value.length();
    byte[] packet = new byte[packetLength];

    Coroutine.setWORDAtOffset(packet, 0x10, 0x00);
    Coroutine.setWORDAtOffset(packet, 0x04 + 0x00, 0x02);
    Coroutine.setWORDAtOffset(packet, 0x01, 0x04);
    Coroutine.setWORDAtOffset(packet, 0x01, 0x06);
    Coroutine.setWORDAtOffset(packet, 0x02, 0x08);
    Coroutine.setWORDAtOffset(packet, 0x01 + value.length(), 0x0A);

    Coroutine.setBYTEAtOffset(packet, value.length(), 0x0C);
    System.arraycopy(value.getBytes(), 0, packet, 13, value.length());
    return packet;
  }

  /**
   * Exceptions from stop are swallowed, including the NullPointerException when the server was
   * never initialised, so the data source is still disposed.
   */
  public void dispose()
  {
    try
    {
        ddeServer.stop();
        ddeServer = null;
    }
    catch (Exception ex)
    {
        ;
    }

    dataSource.dispose();
  }
  
}
