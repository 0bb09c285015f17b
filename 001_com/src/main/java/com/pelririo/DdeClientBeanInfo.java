/*
 * Describes DdeClient to the JavaBeans introspection API as one event set, no properties and
 * eleven methods, all located by name. Every name passes through decode before reflection uses it.
 * Each descriptor method builds new arrays on each call and returns null when a step throws an
 * Exception. Only the two Class references are kept between calls, in static fields filled on
 * first use.
 */
package com.pelririo;

import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

public class DdeClientBeanInfo extends SimpleBeanInfo
{
   static final long serialVersionUID = 587712287647880767L;

   /**
    * The arguments follow EventSetDescriptor's constructor order: source class, event set name,
    * listener type, listener method names, then the add and remove method names.
    * NoClassDefFoundError from loadClass is an Error, not an Exception, so the catch below lets it
    * reach the caller.
    */
   public java.beans.EventSetDescriptor [] getEventSetDescriptor ()
   {
      try
      {
         EventSetDescriptor [] eventSetDescriptors= new EventSetDescriptor [1];
         // These are listener method names; if any is missing from the listener type, the
         // constructor throws IntrospectionException and control goes to the catch.
         String [] transactionFilters = new String []
         {
            decode (""),
            decode (""),
            decode (""),
            decode ("")
         };
         // Each ternary loads its class only while its static field is still null, so later calls
         // reuse the stored Class.
         eventSetDescriptors [0] = new EventSetDescriptor (ddeServerClass == null ? ddeServerClass = loadClass (decode ("")) : ddeServerClass , decode (""), transactionListenerClass == null ? transactionListenerClass = loadClass (decode ("")) : transactionListenerClass, transactionFilters, decode (""), decode (""));
         return eventSetDescriptors;
      }

      catch (Exception exc)
      {
         return null;
      }
   }

   /**
    * Written only by the ternaries in getEventSetDescriptor, and null until the first load there
    * succeeds.
    */
   static Class ddeServerClass;
   static Class transactionListenerClass;

   public java.beans.PropertyDescriptor [] getPropertyDescriptors ()
   {
      try
      {
         // An empty array, unlike null, tells the introspector the bean has no properties instead
         // of asking it to infer them.
         PropertyDescriptor [] propertyDescriptors= new PropertyDescriptor [0];

         return propertyDescriptors;
      }

      catch (Exception exc)
      {
         return null;
      }
   }

   public java.beans.MethodDescriptor [] getMethodDescriptors ()
   {
      try
      {
         // getMethod needs an exact public match on name and parameter types; if any of the eleven
         // lookups fails, the whole method returns null rather than a partial list.
         Method a = DdeClient.class.getMethod (decode (""), new Class [] {String.class, String.class});
         Method b = DdeClient.class.getMethod (decode (""), new Class [] {String.class, String.class, int.class});
         Method c = DdeClient.class.getMethod (decode (""), new Class [] {String.class, String.class, int.class, int.class});
         Method d = DdeClient.class.getMethod (decode (""), new Class [] {});
         Method e = DdeClient.class.getMethod (decode (""), new Class [] {int.class});
         Method f = DdeClient.class.getMethod (decode (""), new Class [] {String.class, byte [].class, int.class, int.class});
         Method g = DdeClient.class.getMethod (decode (""), new Class [] {String.class, int.class});
         Method h = DdeClient.class.getMethod (decode (""), new Class [] {String.class, int.class, int.class});
         Method i = DdeClient.class.getMethod (decode(""), new Class [] {String.class, int.class, boolean.class, int.class});
         Method j = DdeClient.class.getMethod (decode(""), new Class [] {String.class, int.class, int.class});
         Method k = DdeClient.class.getMethod (decode(""), new Class [] {String.class, int.class, int.class});

         // These descriptors are shared by several method descriptors below, and each array's
         // length equals its method's parameter count: ee pairs the one-int method with a1 alone.
         ParameterDescriptor a1 = new ParameterDescriptor ();
         ParameterDescriptor a2 = new ParameterDescriptor ();

         ParameterDescriptor b1 = new ParameterDescriptor ();
         ParameterDescriptor b2 = new ParameterDescriptor ();
         ParameterDescriptor b3 = new ParameterDescriptor ();

         ParameterDescriptor c1 = new ParameterDescriptor ();
         ParameterDescriptor c2 = new ParameterDescriptor ();
         ParameterDescriptor c3 = new ParameterDescriptor ();
         ParameterDescriptor c4 = new ParameterDescriptor ();

         MethodDescriptor aa = new MethodDescriptor (a, new ParameterDescriptor [] {a1, a2});
         MethodDescriptor bb = new MethodDescriptor (b, new ParameterDescriptor [] {b1, b2, b3});
         MethodDescriptor cc = new MethodDescriptor (c, new ParameterDescriptor [] {c1, c2, c3, c4});
         MethodDescriptor dd = new MethodDescriptor (d, new ParameterDescriptor [] {});
         MethodDescriptor ee = new MethodDescriptor (e, new ParameterDescriptor [] {a1});
         MethodDescriptor ff = new MethodDescriptor (f, new ParameterDescriptor [] {c1, c2, c3, c4});
         MethodDescriptor gg = new MethodDescriptor (g, new ParameterDescriptor [] {a1, a2});
         MethodDescriptor hh = new MethodDescriptor (h, new ParameterDescriptor [] {b1, b2, b3});
         MethodDescriptor ii = new MethodDescriptor (i, new ParameterDescriptor [] {c1, c2, c3, c4});
         MethodDescriptor jj = new MethodDescriptor (j, new ParameterDescriptor [] {b1, b2, b3});
         MethodDescriptor kk = new MethodDescriptor (k, new ParameterDescriptor [] {b1, b2, b3});

         return new MethodDescriptor [] {aa,bb,cc,dd,ee,ff,gg,hh,ii,jj,kk};
      }

      catch (Exception exc)
      {
         return null;
      }
   }

   // Undoes the five-key XOR cycle applied to the string constants.
   private static String decode (String str)
   {
      char [] c = str.toCharArray ();
      int i = 0;
      do
      {
         // The key comes from the position modulo 5: position 7 gives 7 % 5 = 2 and XOR 62, and
         // position 10 wraps to case 0 and XOR 86.
         switch (i % 5)
         {
         case 0:
            c [i] ^= 86;
            break;
         case 1:
            c [i] ^= 12;
            break;
         case 2:
            c [i] ^= 62;
            break;
         case 3:
            c [i] ^= 100;
            break;
         default:
            c [i] ^= 23;
         }
         i++;
      }
      while (i < c.length);
      return new String (c);
   }

   /**
    * Rethrows ClassNotFoundException as NoClassDefFoundError, so callers need not declare the
    * checked exception.
    */
   static Class loadClass (String name)
   {
      try
      {
         return Class.forName (name);
      }
      catch (ClassNotFoundException exc)
      {
         throw new NoClassDefFoundError (exc.getMessage ());
      }
   }
}
