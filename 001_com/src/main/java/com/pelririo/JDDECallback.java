/*
 * Turns each DDE callback into a listener event on the DdeServer stored as this callback's private
 * data, and turns the listener's outcome into the callback's return value. All dispatch runs
 * inside synchronized (dde_srv), so callbacks for one server are serialized with any other code
 * that locks that server. String handles become Java strings through stringFromHandle, and
 * outgoing data becomes handles through createDataHandle. In each branch, a listener throwing the
 * matching Rejected exception makes the callback return 0. Any other exception is passed to the
 * listener's onException, whose own exceptions are dropped, and the callback then returns 0.
 */
package com.pelririo;

class JDDECallback extends JCallback
{
  public int jddeCallback (int uType, int uFmt, int conv, int hsz1, int hsz2, int hdata, int dwData1, int dwData2)
  {
    int j = DdeClient.branchFlag;
    // The private data must be a DdeServer; any other object makes this cast throw
    // ClassCastException.
    DdeServer dde_srv = (DdeServer) getPrivateData ();

    // When DdeServer.IFR is set, every callback asks for a garbage collection before dispatching.
    if (DdeServer.IFR)
    {
      System.gc ();
    }

    // With no server attached, the callback refuses everything and notifies no listener.
    if (j == 0 && dde_srv == null)
    {
      return 0;
    }

    synchronized (dde_srv)
    {
      // XTYP_REGISTER
      if (j == 0 && uType == 32930)
      {
        try
        {
          // Only the service handle hsz1 is passed here; the topic and conversation are null and
          // 0.
          dde_srv.getConnectionListener ().onRegister (new DdeServerConnectionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), null, 0));

          return 0;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getConnectionListener ().onException (new DdeServerConnectionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), null, 0, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_UNREGISTER
      if (j == 0 && uType == 32978)
      {
        try
        {
          dde_srv.getConnectionListener ().onUnregister (new DdeServerConnectionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), null, 0));

          return 0;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getConnectionListener ().onException (new DdeServerConnectionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), null, 0, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_CONNECT
      if (j == 0 && uType == 4194)
      {
        try
        {
          // A zero handle is a wildcard and becomes null. hsz2 goes in the service position and
          // hsz1 in the topic position. Returning 1 accepts the connection.
          dde_srv.getConnectionListener ().onConnect (new DdeServerConnectionEvent (dde_srv,
                                                                                    (hsz2 == 0) ? null : dde_srv.stringFromHandle (hsz2),
                                                                                    (hsz1 == 0) ? null : dde_srv.stringFromHandle (hsz1), 0));

          return 1;
        }
        catch (DdeServerConnectionRejectedException e)
        {
          // A listener rejecting the connection makes the callback return 0, which refuses it.
          return 0;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getConnectionListener ().onException (new DdeServerConnectionEvent (dde_srv, (hsz2 == 0) ? null : dde_srv.stringFromHandle (hsz2), (hsz1 == 0) ? null : dde_srv.stringFromHandle (hsz1), 0, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_WILDCONNECT
      if (j == 0 && uType == 8418)
      {
        DdeServer.OutputDebugString (decodeString (""));

        try
        {
          dde_srv.getConnectionListener ().onConnect (new DdeServerConnectionEvent (dde_srv,
                                                                                    (hsz2 == 0) ? null : dde_srv.stringFromHandle (hsz2),
                                                                                    (hsz1 == 0) ? null : dde_srv.stringFromHandle (hsz1), 0));

          // onConnect runs first so the listener can refuse before any topic list is built. The
          // list is then rebuilt and, if present, wrapped in a data handle that is returned.
          // Otherwise the callback returns 0.
          dde_srv.createSupportedTopicsBytes ();

          if (j != 0 || dde_srv.supportedTopicsHSZ != null)
          {
            int i = dde_srv.createDataHandle (dde_srv.supportedTopicsHSZ, 0, 1);

            DdeServer.OutputDebugString (decodeString ("") + i);

            return i;
          }

          return 0;
        }
        catch (DdeServerConnectionRejectedException e)
        {
          return 0;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getConnectionListener ().onException (new DdeServerConnectionEvent (dde_srv, (hsz2 == 0) ? null : dde_srv.stringFromHandle (hsz2), (hsz1 == 0) ? null : dde_srv.stringFromHandle (hsz1), 0, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_CONNECT_CONFIRM
      if (j == 0 && uType == 32882)
      {
        try
        {
          // Unlike the connect branches, this event carries the conversation handle conv, so
          // listeners can tie later transactions to this conversation.
          dde_srv.getConnectionListener ().onConnectConfirm (new DdeServerConnectionEvent (dde_srv,
                                                                                           (hsz2 == 0) ? null : dde_srv.stringFromHandle (hsz2),
                                                                                           (hsz1 == 0) ? null : dde_srv.stringFromHandle (hsz1), conv));

          return 1;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getConnectionListener ().onException (new DdeServerConnectionEvent (dde_srv, (hsz2 == 0) ? null : dde_srv.stringFromHandle (hsz2), (hsz1 == 0) ? null : dde_srv.stringFromHandle (hsz1), conv, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_DISCONNECT
      if (j == 0 && uType == 32962)
      {
        try
        {
          // Only conv identifies the ended conversation; the service and topic are null.
          dde_srv.getConnectionListener ().onDisconnect (new DdeServerConnectionEvent (dde_srv, null, null, conv));

          return 0;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getConnectionListener ().onException (new DdeServerConnectionEvent (dde_srv, null, null, conv, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_REQUEST
      if (j == 0 && uType == 8368)
      {
        try
        {
          // The listener answers by putting bytes on the event, read back after onRequest returns;
          // hsz1 is the topic and hsz2 the item.
          DdeServerTransactionEvent e = new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), dde_srv.stringFromHandle (hsz2), uFmt, null, conv);

          dde_srv.getTransactionListener ().onRequest (e);

          byte[] response = e.getRequestedData ();

          // A null response returns 0, so the client gets no data. Otherwise the bytes are wrapped
          // in a handle tagged with the requested item and format.
          if (response != null)
          {
            return dde_srv.createDataHandle (response, hsz2, uFmt);
          }

          return 0;
        }
        catch (DdeServerTransactionRejectedException e)
        {
          return 0;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getTransactionListener ().onException (new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), dde_srv.stringFromHandle (hsz2), uFmt, null, conv, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_ADVSTART; 32768 is DDE_FACK
      if (j == 0 && uType == 4144)
      {
        try
        {
          dde_srv.getTransactionListener ().onAdvStart (new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), dde_srv.stringFromHandle (hsz2), uFmt, null, conv));

          // A nonzero result acknowledges the advise loop; a rejection returns 0 and declines it.
          return 32768;
        }
        catch (DdeServerTransactionRejectedException e)
        {
          return 0;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getTransactionListener ().onException (new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), dde_srv.stringFromHandle (hsz2), uFmt, null, conv, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_ADVSTOP
      if (j == 0 && uType == 32832)
      {
        try
        {
          dde_srv.getTransactionListener ().onAdvStop (new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), dde_srv.stringFromHandle (hsz2), uFmt, null, conv));

          return 32768;
        }
        catch (DdeServerTransactionRejectedException e)
        {
          return 0;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getTransactionListener ().onException (new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), dde_srv.stringFromHandle (hsz2), uFmt, null, conv, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_ADVREQ
      if (j == 0 && uType == 8226)
      {
        try
        {
          // Same flow as the request branch: the listener fills the event and non-null bytes
          // become a data handle for the advise update.
          DdeServerTransactionEvent e = new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), dde_srv.stringFromHandle (hsz2), uFmt, null, conv);

          dde_srv.getTransactionListener ().onAdvReq (e);

          byte[] response = e.getRequestedData ();

          if (response != null)
          {
            return dde_srv.createDataHandle (response, hsz2, uFmt);
          }

          return 0;
        }
        catch (DdeServerTransactionRejectedException e)
        {
          return 0;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getTransactionListener ().onException (new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), dde_srv.stringFromHandle (hsz2), uFmt, null, conv, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_POKE
      if (j == 0 && uType == 16528)
      {
        // The data is read before the try so that the onException event carries the same bytes.
        byte[] data = dde_srv.dataFromHandle (hdata);

        try
        {
          dde_srv.getTransactionListener ().onPoke (new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), dde_srv.stringFromHandle (hsz2), uFmt, data, conv));

          return 32768;
        }
        catch (DdeServerTransactionRejectedException e)
        {
          return 0;
        }
        catch (Exception e)
        {
          try
          { dde_srv.getTransactionListener ().onException (new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), dde_srv.stringFromHandle (hsz2), uFmt, data, conv, e)); }
          catch (Exception f)
          {}

          return 0;
        }
      }

      // XTYP_EXECUTE
      if (uType == (j == 0 ? 16464 : 32930))
      {
        byte[] data = dde_srv.dataFromHandle (hdata);

        if (j == 0)
        {
          // An execute with no data returns 0 without calling any listener.
          if (data == null)
          {
            return 0;
          }

          try
          {
            // The command goes with only the topic; the item is null and the format 0.
            dde_srv.getTransactionListener ().onExecute (new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), null, 0, data, conv));
          }
          catch (DdeServerTransactionRejectedException e)
          {
            return 0;
          }
          catch (Exception e)
          {
            try
            { dde_srv.getTransactionListener ().onException (new DdeServerTransactionEvent (dde_srv, dde_srv.stringFromHandle (hsz1), null, 0, data, conv, e)); }
            catch (Exception f)
            {}

            return 0;
          }
        }

        // Reached only after onExecute returns normally, acknowledging the command.
        return 32768;
      }
    }

    // Runs outside the lock for any transaction type no branch matched. The listener gets an
    // exception whose message ends with the numeric type, and the callback returns 0.
    try
    {
      dde_srv.getTransactionListener ().onException (new DdeServerTransactionEvent (dde_srv, null, null, 0, null, conv, new Exception (decodeString ("") + uType)));
    }
    catch (Exception e)
    {}

    return 0;
  }

  // XORs each character with a repeating five-value key; the first character is always touched
  private static String
  decodeString (String s)
  {
    char[] ach = s.toCharArray ();
    int k = 0;

    do
    {
      char c = ach [k];

      // Same scheme as DdeServerBeanInfo.decodeString but with a different key after the first
      // slot. Encoded strings therefore decode correctly only in the class they belong to.
      switch (k % 5)
      {
        case 0:
        c = (char) (c ^ 0x3a);
        break;

        case 1:
        c = (char) (c ^ 0x49);
        break;

        case 2:
        c = (char) (c ^ 0x17);
        break;

        case 3:
        c = (char) (c ^ 0x27);
        break;

        default:
        c = (char) (c ^ 0x1d);
      }

      ach [k] = c;
      k++;
    }
    while (k < ach.length);

    return new String (ach);
  }
}
