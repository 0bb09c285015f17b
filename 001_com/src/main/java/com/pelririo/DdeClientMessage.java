package com.pelririo;

/**
 * A single DdeClient request; complete() releases the thread waiting on it.
 */

class DdeClientMessage
{
   protected void complete ()
   {
      lock = false;
      notify ();
   }

   protected int eventHandle;
   protected int id;
   protected int convHandle;
   protected int format;
   protected String command;
   protected byte [] data;
   protected String item;
   protected int duration;
   protected int intResult;
   protected Object [] objectResult;
   protected boolean lock = true;
}
