/*
 * Supplies JavaBeans introspection data for DdeServer: one property, a connection and a
 * transaction listener event set, and six public methods. Each getter builds its descriptors from
 * names passed through decodeString. It resolves classes lazily through classForName and caches
 * them in the static fields below, so later calls reuse them. A missing method, property or
 * listener method throws an introspection or reflection exception, and the getter returns null
 * instead of a partial array.
 */
package com.pelririo;

import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

public class DdeServerBeanInfo extends SimpleBeanInfo
{
  public PropertyDescriptor[] getPropertyDescriptors ()
  {
    try
    {
      // The two-argument PropertyDescriptor constructor derives accessor names from the property
      // name and throws IntrospectionException if DdeServer lacks them, which the catch turns into
      // null.
      PropertyDescriptor[] aPDs =
      {
        new PropertyDescriptor (decodeString (""), classDdeServer == null ? classDdeServer = classForName (decodeString ("")) : classDdeServer)
      };

      return aPDs;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public EventSetDescriptor[] getEventSetDescriptor ()
  {
    try
    {
      EventSetDescriptor[] aESDs =
      new EventSetDescriptor[2];
      // Six names of the connection listener's methods; the EventSetDescriptor constructor checks
      // each against the listener type, and any missing one makes the whole getter return null.
      String[] aMs =
      {
        decodeString (""),
        decodeString (""),
        decodeString (""),
        decodeString (""),
        decodeString (""),
        decodeString ("")
      };

      aESDs [0] =
      new EventSetDescriptor (classDdeServer == null ? classDdeServer = classForName (decodeString ("")) : classDdeServer,
                              decodeString (""),
                              classConnectionListener == null ? classConnectionListener = classForName (decodeString (""))
                              : classConnectionListener,
                              aMs,
                              decodeString (""),
                              decodeString (""));
      // Seven names for the transaction listener's methods, checked the same way as the six above.
      String[] aMs2 =
      {
        decodeString (""),
        decodeString (""),
        decodeString (""),
        decodeString (""),
        decodeString (""),
        decodeString (""),
        decodeString ("")
      };

      aESDs [1] =
      new EventSetDescriptor (classDdeServer == null ? classDdeServer = classForName (decodeString ("")) : classDdeServer,
                              decodeString (""),
                              classTransactionListener == null
                              ? classTransactionListener = classForName (decodeString (""))
                              : classTransactionListener,
                              aMs2,
                              decodeString (""),
                              decodeString (""));

      return aESDs;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public MethodDescriptor[] getMethodDescriptors ()
  {
    // When the flag is nonzero, the cached fields are used as they stand, with no lookup.
    int i0 = DdeClient.branchFlag;

    try
    {
      // Six entries, one per method looked up below; all resolve to the same DdeServer class.
      Class[] aM =
      {
        i0 == 0 && classDdeServer == null ? classDdeServer = classForName (decodeString ("")) : classDdeServer,
        i0 == 0 && classDdeServer == null ? classDdeServer = classForName (decodeString ("")) : classDdeServer,
        i0 == 0 && classDdeServer == null ? classDdeServer = classForName (decodeString ("")) : classDdeServer,
        i0 == 0 && classDdeServer == null ? classDdeServer = classForName (decodeString ("")) : classDdeServer,
        i0 == 0 && classDdeServer == null ? classDdeServer = classForName (decodeString ("")) : classDdeServer,
        i0 == 0 && classDdeServer == null ? classDdeServer = classForName (decodeString ("")) : classDdeServer
      };

      Class[] aC = {};
      Class[] aC2 =
      {
        Integer.TYPE
      };
      Class[] aC3 =
      {
        i0 == 0 && classString == null ? classString = classForName (decodeString ("")) : classString,
        i0 == 0 && classString == null ? classString = classForName (decodeString ("")) : classString
      };

      // Parameter descriptor counts match the signatures used below: none for the no-argument
      // methods, one for the int methods and two for the two-argument method.
      ParameterDescriptor[] aPD1 = new ParameterDescriptor[0];
      ParameterDescriptor[] aPD =
      {
        new ParameterDescriptor ()
      };
      ParameterDescriptor[] aPD2 =
      {
        new ParameterDescriptor (), new ParameterDescriptor ()
      };
      // getMethod finds public methods only; a NoSuchMethodException is caught below and yields
      // null.
      Method[] aMs =
      {
        aM[0].getMethod (decodeString (""), aC),
        aM[1].getMethod (decodeString (""), aC2), aM[2].getMethod (decodeString (""), aC),
        aM[3].getMethod (decodeString (""), aC2), aM[4].getMethod (decodeString (""), aC),
        aM[5].getMethod (decodeString (""), aC3)
      };

      MethodDescriptor[] aMDs =
      {
        new MethodDescriptor (aMs[0], aPD1), new MethodDescriptor (aMs[1], aPD),
        new MethodDescriptor (aMs[2], aPD1), new MethodDescriptor (aMs[3], aPD),
        new MethodDescriptor (aMs[4], aPD1), new MethodDescriptor (aMs[5], aPD2)
      };

      return aMDs;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  static Class
  classForName (String className)
  {
    try
    {
      return Class.forName (className);
    }
    catch (ClassNotFoundException e)
    {
      // Rethrowing as an Error means a missing class escapes the getters' catch (Exception) blocks
      // instead of becoming a null result.
      throw new NoClassDefFoundError (e.getMessage ());
    }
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

      // The key slot repeats every five characters; position 7 gives 7 % 5 = 2, so that character
      // is XORed with 0x70. XOR is its own inverse, so applying the same key twice restores the
      // input.
      switch (k % 5)
      {
        case 0:
        c = (char) (c ^ 0x3a);
        break;

        case 1:
        c = (char) (c ^ 0x5e);
        break;

        case 2:
        c = (char) (c ^ 0x70);
        break;

        case 3:
        c = (char) (c ^ 0x65);
        break;

        default:
        c = (char) (c ^ 0x12);
      }

      ach [k] = c;
      k++;
    }
    while (k < ach.length);

    return new String (ach);
  }

  /**
   * Filled on first use by the getters and shared by all instances, with no locking; two racing
   * first calls each resolve the name and store the result.
   */
  static Class classDdeServer;
  static Class classConnectionListener;
  static Class classTransactionListener;
  static Class classString;
}
