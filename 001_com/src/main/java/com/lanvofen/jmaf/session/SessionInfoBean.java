/*
 * Mutable holder of session connection settings. For each of five connection kinds (default,
 * alternate, HTTP, SSL, broadcast) it keeps a URL, a port and a CM string. It also keeps the
 * selected connection type, an attempt count, login name and key, symbol mapping file names, a
 * snapshot URL and an ordering of connection types. Every member is a plain getter or setter
 * except setConnectionTypeOrder, which parses a comma list and replaces the order only when the
 * whole list parses. Nothing is synchronized, so an instance shared across threads needs outside
 * locking.
 */
package com.lanvofen.jmaf.session;

import java.util.StringTokenizer;

public final class SessionInfoBean
{
    /**
     * URL and CM strings start empty rather than null; username, key, mapping files and snapshot
     * URL start null.
     */
    private String connDefaultUrl = "";
    /**
     * Default and broadcast ports start at 2812, alternate and HTTP at 80, SSL at 443; setters
     * accept any int.
     */
    private int connDefaultPort = 2812;
    private String connDefaultCM = "";

    private String connAltUrl = "";
    private int connAltPort = 80;
    private String connAltCM = "";

    private String connHttpUrl = "";
    private int connHttpPort = 80;
    private String connHttpCM = "";

    private String connSSLUrl = "";
    private int connSSLPort = 443;
    private String connSSLCM = "";

    private String connBCastUrl = "";
    private int connBCastPort = 2812;
    private String connBCastCM = "";

    /**
     * Initial connection type is -10; setConnType stores any int without checking it against
     * connectionTypeOrder.
     */
    private int connType = -10;
    /**
     * Defaults to 2; zero or negative counts are stored as given.
     */
    private int connAttempts = 2;

    private String username = null;
    private String key = null;
    private boolean keyPassword = false;
    private String symbolMapingDirectFile = null;
    private String symbolMapingReverseFile = null;
    private String snapshotUrl = null;

    /**
     * The default order holds five entries, 0 1 3 2 4; this length fixes how many tokens
     * setConnectionTypeOrder will accept.
     */
    private int [] connectionTypeOrder = {
      0,
      1,
      3,
      2,
      4,
    }; 
                                      
    public final String getConnDefaultUrl()
    {
        return connDefaultUrl;
    }
    
    public final void setConnDefaultUrl(String connDefaultUrl)
    {
        this.connDefaultUrl = connDefaultUrl;
    }
    
    public final int getConnDefaultPort()
    {
        return connDefaultPort;
    }
    
    public final void setConnDefaultPort(int connDefaultPort)
    {
        this.connDefaultPort = connDefaultPort;
    }

    public final String getConnAltUrl()
    {
        return connAltUrl;
    }

    public final String getConnDefaultCM()
    {
        return connDefaultCM;
    }

    public final void setConnDefaultCM(String connDefaultCM)
    {
        this.connDefaultCM = connDefaultCM;
    }

    public final void setConnAltUrl(String connAltUrl)
    {
        this.connAltUrl = connAltUrl;
    }
    
    public final int getConnAltPort()
    {
        return connAltPort;
    }
    
    public final void setConnAltPort(int connAltPort)
    {
        this.connAltPort = connAltPort;
    }

    public final String getConnAltCM()
    {
        return connAltCM;
    }

    public final void setConnAltCM(String connAltCM)
    {
        this.connAltCM = connAltCM;
    }

    public final String getConnHttpUrl()
    {
        return connHttpUrl;
    }
    
    public final void setConnHttpUrl(String connHttpUrl)
    {
        this.connHttpUrl = connHttpUrl;
    }
        
    public final int getConnHttpPort()
    {
        return connHttpPort;
    }
    
    public final void setConnHttpPort(int connHttpPort)
    {
        this.connHttpPort = connHttpPort;
    }

    public final String getConnHttpCM()
    {
        return connHttpCM;
    }

    public final void setConnHttpCM(String connHttpCM)
    {
        this.connHttpCM = connHttpCM;
    }

    public final String getConnSSLUrl()
    {
        return connSSLUrl;
    }
    
    public final void setConnSSLUrl(String connSSLUrl)
    {
        this.connSSLUrl = connSSLUrl;
    }
    
    public final int getConnSSLPort()
    {
        return connSSLPort;
    }
    
    public final void setConnSSLPort(int connSSLPort)
    {
        this.connSSLPort = connSSLPort;
    }

    public final String getConnSSLCM()
    {
        return connSSLCM;
    }

    public final void setConnSSLCM(String connSSLCM)
    {
        this.connSSLCM = connSSLCM;
    }

    public final String getConnBCastUrl()
    {
        return connBCastUrl;
    }
    
    public final void setConnBCastUrl(String connBCastUrl)
    {
        this.connBCastUrl = connBCastUrl;
    }
    
    public final int getConnBCastPort()
    {
        return connBCastPort;
    }
    
    public final void setConnBCastPort(int connBCastPort)
    {
        this.connBCastPort = connBCastPort;
    }
    
    public final String getConnBCastCM()
    {
        return connBCastCM;
    }
    
    public final void setConnBCastCM(String connBCastCM)
    {
        this.connBCastCM = connBCastCM;
    }

    public final int getConnType()
    {
        return connType;
    }
    
    public final void setConnType(int connType)
    {
        this.connType = connType;
    }

    public final int getConnAttempts()
    {
        return connAttempts;
    }
    
    public final void setConnAttempts(int connAttempts)
    {
        this.connAttempts = connAttempts;
    }
    
    public final String getUsername()
    {
        return username;
    }
    
    public final void setUsername(String username)
    {
        this.username = username;
    }
    
    public final String getKey()
    {
        return key;
    }
    
    public final void setKey(String key)
    {
        this.key = key;
    }

    public final boolean isKeyPassword()
    {
        return keyPassword;
    }

    public final void setKeyPassword(boolean keyPassword)
    {
        this.keyPassword = keyPassword;
    }

    public final String getSymbolMapingDirectFile()
    {
        return symbolMapingDirectFile;
    }

    public final void setSymbolMapingDirectFile(String symbolMapingDirectFile)
    {
        this.symbolMapingDirectFile = symbolMapingDirectFile;
    }

    public final String getSymbolMapingReverseFile()
    {
        return symbolMapingReverseFile;
    }

    public final void setSymbolMapingReverseFile(String symbolMapingReverseFile)
    {
        this.symbolMapingReverseFile = symbolMapingReverseFile;
    }

    public final String getSnapshotUrl()
    {
      return snapshotUrl;
    }

    public final void setSnapshotUrl(String snapshotUrl)
    {
      this.snapshotUrl = snapshotUrl;
    }

    /**
     * Returns the internal array itself, so a caller writing into it changes this bean's order.
     */
    public final int [] getConnectionTypeOrder()
    {
      return this.connectionTypeOrder;
    }

    /**
     * Parses a comma-separated list such as "4,3,2,1,0". Null or empty input, a token count
     * different from the current length, or any token Integer.parseInt rejects leaves the old
     * order in place.
     */
    public final void setConnectionTypeOrder(String cntTypeOrderAsStr)
    {
      if (cntTypeOrderAsStr == null || "".equals(cntTypeOrderAsStr))
        return;
     
      // StringTokenizer skips empty tokens, so "0,,1,3,2,4" yields five tokens and is accepted,
      // while "0,1,3,2" yields four and is ignored.
      StringTokenizer strTok = new StringTokenizer(cntTypeOrderAsStr, ",");
      if (strTok.countTokens() != this.connectionTypeOrder.length)
        return;

      // Values fill a fresh array that is swapped in only after every token parses, so a bad token
      // midway leaves no half-written order.
      int [] connTypeOrder = new int[this.connectionTypeOrder.length];
      try
      {
        int pos = 0;
        while(strTok.hasMoreTokens())
        {
          // Tokens are not trimmed, so "0, 1,3,2,4" makes parseInt throw on " 1" and the whole
          // input is dropped; values are not range-checked, and duplicates such as "0,0,0,0,0" are
          // stored.
          connTypeOrder[pos++] = Integer.parseInt(strTok.nextToken());
        }

        this.connectionTypeOrder = connTypeOrder;
      }
      catch (Exception e)
      {
      }
    }
}
