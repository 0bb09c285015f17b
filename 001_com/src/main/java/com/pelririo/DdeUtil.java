/*
 * Wraps Windows DDEML, message-queue, event and clipboard-format calls as static Java methods,
 * each building a Coroutine argument list, calling invoke and turning its status and answer into
 * an int, boolean, byte array or String. A nonzero invoke status is treated as failure and mostly
 * yields -1, 0, null or false, so callers check sentinel values; getClipboardFormatName throws
 * instead. Handles are plain ints passed between calls: ddeInitialize fills the instance id that
 * the string, data and error methods take, and createStringHandle and createDataHandle produce
 * handles later given to stringFromHandle, dataFromHandle and the free methods. Every Coroutine
 * constructor string passes through unscramble first, and GetMessage, PeekMessage and
 * DispatchMessage share a 28-byte message buffer size.
 */
package com.pelririo;

public
class DdeUtil
{
   /* Constants */

   // transaction types and flags
   public final static int XTYP_CONNECT            = 0x1062;
   public final static int XTYP_CONNECT_CONFIRM    = 0x8072;
   public final static int XTYP_DISCONNECT         = 0x80c2;
   public final static int XTYP_REGISTER           = 0x80a2;
   public final static int XTYP_UNREGISTER         = 0x80d2;
   public final static int XTYP_ADVREQ             = 0x2022;
   public final static int XTYP_ADVSTART           = 0x1030;
   public final static int XTYP_ADVSTOP            = 0x8040;
   public final static int XTYP_ADVDATA            = 0x4010;
   public final static int XTYP_REQUEST            = 0x20b0;
   public final static int XTYP_EXECUTE            = 0x4050;
   public final static int XTYP_POKE               = 0x4090;
   public final static int XTYP_ERROR              = 0x8002;
   public final static int XTYP_WILDCONNECT        = 0x20e2;
   public final static int XTYP_XACT_COMPLETE      = 0x8080;
   /**
    * The three flag values sit in the low bits 0x2, 0x4 and 0x8, clear of the bits the transaction
    * types above use for their low nibble's other values, so they can be ORed onto a type.
    */
   public final static int XTYPF_NOBLOCK           = 0x0002;
   public final static int XTYPF_NODATA            = 0x0004;
   public final static int XTYPF_ACKREQ            = 0x0008;

   // cp and clipboard format
   public final static int CP_WINANSI            = 1004;
   /**
    * The methods below test the literal 1004, which equals CP_WINANSI; any other codepage,
    * CP_WINUNICODE included, takes the wide-character path.
    */
   public final static int CP_WINUNICODE         = 1200;
   public static final int CF_TEXT               = 1;


   public final static int CBF_FAIL_SELFCONNECTIONS    = 0x00001000;
   public final static int CBF_FAIL_CONNECTIONS        = 0x00002000;
   public final static int CBF_FAIL_ADVISES            = 0x00004000;
   public final static int CBF_FAIL_EXECUTES           = 0x00008000;
   public final static int CBF_FAIL_POKES              = 0x00010000;
   public final static int CBF_FAIL_REQUESTS           = 0x00020000;
   /**
    * Union of the six FAIL flags above: 0x1000|0x2000|0x4000|0x8000|0x10000|0x20000 gives 0x3f000.
    */
   public final static int CBF_FAIL_ALLSVRXACTIONS     = 0x0003f000;
   public final static int CBF_SKIP_CONNECT_CONFIRMS   = 0x00040000;
   public final static int CBF_SKIP_REGISTRATIONS      = 0x00080000;
   public final static int CBF_SKIP_UNREGISTRATIONS    = 0x00100000;
   public final static int CBF_SKIP_DISCONNECTS        = 0x00200000;
   /**
    * Union of the four SKIP flags above: 0x40000|0x80000|0x100000|0x200000 gives 0x3c0000.
    */
   public final static int CBF_SKIP_ALLNOTIFICATIONS   = 0x003c0000;
   public final static int APPCMD_CLIENTONLY           = 0x00000010;
   public final static int APPCMD_FILTERINITS          = 0x00000020;
   public final static int APPCMD_MASK                 = 0x00000FF0;

   // DDE status flags
   public final static int DDE_FACK          =      0x8000;
   /**
    * DDE_FBUSY shares 0x4000 with DDE_FDEFERUPD, as DDE_FACK shares 0x8000 with DDE_FACKREQ, so a
    * bit test within one flag word cannot tell the paired names apart.
    */
   public final static int DDE_FBUSY         =      0x4000;
   public final static int DDE_FDEFERUPD     =      0x4000;
   public final static int DDE_FACKREQ       =      0x8000;
   public final static int DDE_FRELEASE      =      0x2000;
   public final static int DDE_FREQUESTED    =      0x1000;
   /**
    * Mask for the low byte of the status word; DDE_FNOTPROCESSED is zero, so it can only be
    * compared for equality, never tested as a bit.
    */
   public final static int DDE_FAPPSTATUS    =      0x00ff;
   public final static int DDE_FNOTPROCESSED =      0x0000;

   // errors
   public final static int DMLERR_NO_ERROR               = 0;
   public final static int DMLERR_ADVACKTIMEOUT          = 0x4000;
   public final static int DMLERR_BUSY                   = 0x4001;
   public final static int DMLERR_DATAACKTIMEOUT         = 0x4002;
   public final static int DMLERR_DLL_NOT_INITIALIZED    = 0x4003;
   public final static int DMLERR_DLL_USAGE              = 0x4004;
   public final static int DMLERR_EXECACKTIMEOUT         = 0x4005;
   public final static int DMLERR_INVALIDPARAMETER       = 0x4006;
   public final static int DMLERR_LOW_MEMORY             = 0x4007;
   public final static int DMLERR_MEMORY_ERROR           = 0x4008;
   public final static int DMLERR_NOTPROCESSED           = 0x4009;
   public final static int DMLERR_NO_CONV_ESTABLISHED    = 0x400a;
   public final static int DMLERR_POKEACKTIMEOUT         = 0x400b;
   public final static int DMLERR_POSTMSG_FAILED         = 0x400c;
   public final static int DMLERR_REENTRANCY             = 0x400d;
   public final static int DMLERR_SERVER_DIED            = 0x400e;
   public final static int DMLERR_SYS_ERROR              = 0x400f;
   public final static int DMLERR_UNADVACKTIMEOUT        = 0x4010;
   public final static int DMLERR_UNFOUND_QUEUE_ID       = 0x4011;

   /**
    * As a Java int this literal is -1.
    */
   public final static int TIMEOUT_ASYNC                 = 0xffffffff;

   /**
    * These share their values with the -1 that many methods here return when invoke fails, so
    * ddeErrorDescription(-1) gives the COROUTINE_INTERNAL_ERROR text.
    */
   public final static int COROUTINE_INTERNAL_ERROR  = -1;
   public final static int COROUTINE_INTERNAL_ERROR2 = -2;
   public final static int COROUTINE_INTERNAL_ERROR3 = -3;
   public final static int COROUTINE_INTERNAL_ERROR4 = -4;

   public final static int DDE_NO_ERROR = 0;

   protected final static int WM_QUIT                 = 0x0012;

   // private thread messages, based on WM_USER (0x0400)
   protected final static int WM_USER_POSTADVISE      = 0x0400 + 16;
   /**
    * Each value is WM_USER plus an offset, for example 0x400 + 17 = 0x411; the offsets jump from
    * 22 to 32.
    */
   protected final static int WM_USER_DISCONNECT      = 0x0400 + 17;
   protected final static int WM_USER_POKE            = 0x0400 + 18;
   protected final static int WM_USER_EXECUTE         = 0x0400 + 19;
   protected final static int WM_USER_REQUEST         = 0x0400 + 20;
   protected final static int WM_USER_ADVSTART        = 0x0400 + 21;
   protected final static int WM_USER_ADVSTOP         = 0x0400 + 22;
   protected final static int WM_USER_REMOVETRANSACTION = 0x0400 + 32;
   protected final static int WM_USER_ENUMSERVERS     = 0x0400 + 33;

   protected final static int WM_USER_DISCONNECT2     = 0x0400 + 34;
   protected final static int WM_USER_QUERYCONVINFO   = 0x0400 + 35;
   // class object handed to the message loop, loaded on first use
   static Class ddeUtilClass;
   /* Implementation Section */

   public static int ddeInitialize( int uProc, int afCmd, int [] pidInst)
   {
          // Defaults to codepage 1004, the CP_WINANSI value, so the ANSI Coroutine is chosen.
          return ddeInitialize(uProc, afCmd, pidInst, 1004);
      }

   /**
    * pidInst needs at least one element; the answer is returned as is, or -1 if invoke fails.
    */
   public static int ddeInitialize( int uProc, int afCmd, int [] pidInst,int codepage)
   {
      Coroutine cor = codepage==1004?new Coroutine(unscramble(""), unscramble(""))
                      :new Coroutine(unscramble(""), unscramble(""));
      // the instance id is returned in a 4-byte buffer
      cor.addArg(new byte[4]);
      // The instance id written by the call is read back from parameter 0, the 4-byte buffer added
      // just before.
      cor.addArg( uProc );
      cor.addArg( afCmd );
      cor.addArg( 0 /* unused by Windows */);
       // OK, lets find out what we've got
      if ( cor.invoke() != 0 ) return -1;
      int ret=cor.answerAsInteger();
      if (ret != 0) return ret;
      // Reached only on a zero answer, so after a failed initialize pidInst[0] keeps whatever the
      // caller put there.
      pidInst[0]=cor.intFromParameterAt(0);
      return ret;
      }

   public static int createStringHandle( int idInst, String psz, int codepage)
   {
      Coroutine cor = codepage == 1004 ?
                      new Coroutine(unscramble(""), unscramble("")):
                      new Coroutine(unscramble(""), unscramble(""));
      cor.addArg( idInst );
      // The argument form must match the Coroutine picked above: addArg for ANSI,
      // addArgUnicodeString for every other codepage.
      if (codepage==1004) cor.addArg(psz); else cor.addArgUnicodeString(psz);
      cor.addArg( codepage );
      if ( cor.invoke() != 0 ) return -1;
      // The answer is the string handle; -1 means invoke itself failed.
      return cor.answerAsInteger();
      }

   public static int freeStringHandle(int idInst,int hz)
   {
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      cor.addArg(idInst);
      cor.addArg(hz);
      if ( cor.invoke() != 0 ) return -1;
      return cor.answerAsInteger();
      }

   public static String stringFromHandle(int idInst,int hz,int codepage)
   {
      // len counts characters, not bytes: 255 ANSI characters fit the 256-byte buffer with one
      // byte left for the terminator.
      int len = 255, res;
      byte[] pcharbuf = new byte[256];
      Coroutine cor = codepage == 1004 ?
                      new Coroutine(unscramble(""), unscramble("")):
                      new Coroutine(unscramble(""), unscramble(""));
      // the same buffer holds only half as many wide characters
      if (codepage != 1004) len = 127;
      cor.addArg( idInst );
      cor.addArg( hz );
      cor.addArg( pcharbuf );
      cor.addArg( len );
      cor.addArg( codepage );
      if (cor.invoke() != 0) return null;
      // the answer is the length of the string
      res = cor.answerAsInteger();
      // A zero or negative length gives null rather than an empty String.
      if (res <= 0) return null;
      if (res > len) // buffer is too small
      {
         // Worked case: a wide string of 200 characters answers 200 > 127, so cs is 2, the new
         // buffer is 2*(200+2) = 404 bytes and len+1 = 201 is passed, leaving room for the
         // terminator.
         int cs=codepage==1004?1:2;
         len = res;
         pcharbuf = new byte[cs*(len+2)];
              // A new Coroutine is built because the first one already holds the small buffer as
              // parameter 2.
              cor=codepage==1004?new Coroutine(unscramble(""), unscramble("")):
                      new Coroutine(unscramble(""), unscramble(""));
             cor.addArg(idInst);
             cor.addArg(hz);
             cor.addArg( pcharbuf );
             cor.addArg( len+1 );
             cor.addArg( codepage );
             if (cor.invoke() != 0) return null;
             }
      // Parameter 2 is the buffer of whichever Coroutine ran last, so both the short path and the
      // retried path read their text here.
      return codepage == 1004 ? cor.StringFromParameterAt(2):
                                cor.UnicodeStringFromParameterAt(2);
      }

   public static int createDataHandle( int idInst, byte[] pb, int hItem, int cfb )
   {
      Coroutine cor = new Coroutine(unscramble(""), unscramble(""));
      cor.addArg( idInst );
      cor.addArg( pb );
      // pb must be non-null, since pb.length is read; the whole array is passed.
      cor.addArg( pb.length );
      cor.addArg( 0 );
      cor.addArg( hItem );
      cor.addArg( cfb );
      cor.addArg( 0 );
      if ( cor.invoke() != 0) {
         System.out.println(unscramble(""));
         return 0; /* NULL handle == 0 */
      }
      return cor.answerAsInteger();
      }

   public static byte[] dataFromHandle( int hData )
   {
      Coroutine cor = new Coroutine(unscramble(""), unscramble(""));
      cor.addArg(hData);
      cor.addArg(new byte[4]); // receives the data size
      // does call return 0
      if ( cor.invoke() != 0 )
      {
         System.out.println(unscramble(""));
         return null;
          }
      // A zero answer means no data address came back, so null is returned before the size is
      // read.
      if (cor.answerAsInteger() == 0)
         return null;

      // find out how long our data buffer is
      int size = cor.intFromParameterAt(1);
      // Parameter 1 now holds the byte count written by the call; a non-positive size yields null.
      if (size <= 0)
         return null;

      int hmem = cor.answerAsInteger();
      if (hmem == 0)
         return null;
      // Reads size bytes starting at the address in hmem into b.
      byte[] b = Coroutine.byteArrayFromPtr(hmem, size);
      // done with the data handle
      cor=new Coroutine(unscramble(""), unscramble(""));
      cor.addArg(hData);
      // The status of this call is ignored; b is returned whatever it reports.
      cor.invoke();
      return b;
      }

   public static int freeDataHandle( int hData )
   {
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      cor.addArg(hData);
      if ( cor.invoke() != 0 ) return -1;
      return cor.answerAsInteger();
      }

   public static int getLastError( int pidInst )
   {
      Coroutine cor = new Coroutine(unscramble(""), unscramble(""));
      cor.addArg( pidInst );
      // -1 marks invoke failure, distinct from DMLERR codes, which are 0 or from 0x4000 up.
      if ( cor.invoke() != 0 )
         return -1;
      return cor.answerAsInteger();
      }

   public static boolean PostThreadMessage( int threadId, int msg,
                              int wParam, int lParam)
   {
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      cor.addArg(threadId);
      cor.addArg(msg);
      cor.addArg(wParam);
      cor.addArg(lParam);
      // The invoke status is not checked; the result comes only from the answer.
      cor.invoke();
      return cor.answerAsBoolean();
      }

   public static int GetCurrentThreadId(){
      Coroutine cor = new Coroutine(unscramble(""), unscramble(""));
      // 0 is returned when the call fails
      if ( cor.invoke() != 0 ) return 0;

      return cor.answerAsInteger();
      }

   public static byte[] GetMessage()
   {
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      // 28-byte message buffer in external memory
      byte []msg  = new byte[28];
      ExternalObject eo=new ExternalObject(msg,msg.length);
      int ptr= eo.getValue();
      // The class is looked up once and cached in the static field for later calls.
      if (ddeUtilClass==null) ddeUtilClass=DdeUtil.classForName(unscramble(""));
      // Unlike the other methods, getm5 receives the raw address of the external buffer plus the
      // class, and its return code alone drives the checks below.
      int code = cor.getm5(ptr,ddeUtilClass);

      // code < 0  -->  error
      // code == 0 -->  WM_QUIT
      if ( code <= 0 ) return null;
      // return it
      byte []mult=eo.valueAsByteArray(msg.length);
      // free the external memory
      eo.free();
      return mult;
      }

   public static boolean PeekMessage()
   {
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      // This fresh 28-byte buffer is not returned, so only the truth of the answer reaches the
      // caller; invoke failure and a zero answer both give false.
      cor.addArg(new byte[28]);
      cor.addArg(0);
      cor.addArg(0);
      cor.addArg(10000);
      cor.addArg(0);
      if (cor.invoke() != 0) return false;
      return cor.answerAsInteger() != 0;
      }

   public static void DispatchMessage(byte [] msg)
   {
      Coroutine cor = new Coroutine(unscramble(""), unscramble(""));
      // msg is passed as given; GetMessage returns arrays of the 28-byte size this expects.
      cor.addArg(msg);
      cor.invoke();
      }

   public static int CreateEvent(){
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      cor.addArgNull();  // no security attributes
      cor.addArg(false); // auto reset event
      cor.addArg(false); // initial state
      cor.addArgNull();  // no name
      // The invoke status is ignored; the answer is returned as the event handle.
      cor.invoke();
      return cor.answerAsInteger();
      }

   public static boolean SetEvent(int event){
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      cor.addArg(event);
      cor.invoke();
      return cor.answerAsBoolean();
      }

   public static boolean CloseHandle(int handle){
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      cor.addArg(handle);
      cor.invoke();
      return cor.answerAsBoolean();
      }

   public static int Wait(int handle,int millis){
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      cor.addArg(handle);
      cor.addArg(millis);
      // A nonzero invoke status is returned as is, so the caller gets either that status or the
      // wait answer in the same int.
      int ret=cor.invoke();
      if (ret != 0) return ret;
      return cor.answerAsInteger();
      }

   public static String getClipboardFormatName( int cbFormat )
   {
      Coroutine cor=new Coroutine( unscramble(""), unscramble("") );
      cor.addArg( cbFormat );
      // A 1024-byte buffer followed by its size; the name is later read from parameter 1.
      cor.addArg( new byte[1024] );
      cor.addArg( 1024 );
      int r = cor.invoke();
      if ( r != 0 )
         throw new RuntimeException( unscramble("") + r + unscramble("") );
      r = cor.answerAsInteger();
      // A non-positive answer counts as failure, and the message then carries lastOsError rather
      // than the answer.
      if ( r <= 0 )
         throw new RuntimeException( unscramble("") + cor.lastOsError() + unscramble("") );
      return cor.StringFromParameterAt( 1 );
      }

   public static int ddeRegisterClipboardFormat(String fmt){
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      cor.addArg(fmt);
      cor.invoke();
      return cor.answerAsInteger();
      }

   public static String ddeGetClipboardFormatName(int cbFormat){
      int ret;
      Coroutine cor=new Coroutine(unscramble(""), unscramble(""));
      cor.addArg(cbFormat);
      // 255 is passed for a 256-byte buffer, keeping one byte for the terminator; failures give
      // null instead of the exceptions getClipboardFormatName throws.
      cor.addArg(new byte[256]);
      cor.addArg(255);
      if (cor.invoke() != 0) return null;
      ret=cor.answerAsInteger();
      if (ret == 0) return null;
      return cor.StringFromParameterAt(1);
      }

   public static String ddeErrorDescription(int errNumber){
      // Codes not listed, DMLERR_NO_ERROR (0) among them, fall to the default text.
      switch(errNumber){
         case DMLERR_EXECACKTIMEOUT         : return unscramble("");
         case DMLERR_ADVACKTIMEOUT          : return unscramble("");
         case DMLERR_BUSY                   : return unscramble("");
         case DMLERR_DLL_NOT_INITIALIZED    : return unscramble("");
         case DMLERR_DLL_USAGE              : return unscramble("");
         case DMLERR_DATAACKTIMEOUT         : return unscramble("");
         case DMLERR_INVALIDPARAMETER       : return unscramble("");
         case DMLERR_NO_CONV_ESTABLISHED    : return unscramble("");
         case DMLERR_LOW_MEMORY             : return unscramble("");
         case DMLERR_MEMORY_ERROR           : return unscramble("");
         case DMLERR_NOTPROCESSED           : return unscramble("");
         case DMLERR_POKEACKTIMEOUT         : return unscramble("");
         case DMLERR_POSTMSG_FAILED         : return unscramble("");
         case DMLERR_REENTRANCY             : return unscramble("");
         case DMLERR_SERVER_DIED            : return unscramble("");
         case DMLERR_SYS_ERROR              : return unscramble("");
         case DMLERR_UNADVACKTIMEOUT        : return unscramble("");
         case DMLERR_UNFOUND_QUEUE_ID       : return unscramble("");
         case COROUTINE_INTERNAL_ERROR      : return unscramble("");
         case COROUTINE_INTERNAL_ERROR2     : return unscramble("");
         case COROUTINE_INTERNAL_ERROR3     : return unscramble("");
         case COROUTINE_INTERNAL_ERROR4     : return unscramble("");
         default                            : return unscramble("");
      }
   }

   static Class classForName( String name )
   {
      try
      {
         // The checked ClassNotFoundException is rethrown below as NoClassDefFoundError, an Error,
         // so callers such as GetMessage need no try block.
         return Class.forName( name );
      }
      catch ( ClassNotFoundException e )
      {
         throw new java.lang.NoClassDefFoundError( e.getMessage() );
      }
   }

   // xors every character with a rolling five-value key
   private static String unscramble(String in)
   {
        char []c;
        int i,k,l;
        // toCharArray returns a new array, so the loop edits a copy and the input String is
        // unchanged.
        c = in.toCharArray();
        l = c.length;
        for (i = 0; i < l; i++)
        {
           // The key cycles with the index modulo 5, so characters 0, 5 and 10 share one key; as
           // XOR undoes itself, applying unscramble twice returns the input.
           switch (i % 5)
           {
              case 0:  k = 4;   break;
              case 1:  k = 95;  break;
              case 2:  k = 60;  break;
              case 3:  k = 71;  break;
              default: k = 121; break;
           }
           // One output character per input character, so the length is preserved.
           c[i] = (char) (c[i] ^ k);
           }
        return new String(c);
      }
}
