/*
 * Lets a caller that sends a get or set request to the context manager wait for the reply, which
 * arrives separately through the response handler. getContext and setContext send the request
 * through the given stub and then poll the stored result keyed by the context URI, while
 * setGetContextOperationResult and setSetContextOperationResult store replies as they arrive.
 * Reading a get result replaces it with a "waiting" marker and reading a set result replaces it
 * with "", so one poll only returns a stored reply. getSingletonObject must run first, since it
 * sets the file names that every other method uses.
 */
package cgl.axis.services.WSCTX.wsctx_respond_handler.object;

import cgl.axis.services.WSCTX.wsctx_respond_handler.BootStrap;
import cgl.axis.services.WSCTX.wsctx_schema.ContextIdentifierType;
import cgl.axis.services.WSCTX.wsctx_schema.ContextType;
import cgl.axis.services.WSCTX.wsctx_schema.GetContents;
import cgl.axis.services.WSCTX.wsctx_schema.RelatedContext;
import cgl.axis.services.WSCTX.wsctx_schema.SetContents;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextManagerPortTypeSoapBindingStub;
import cgl.axis.services.WSCTX.wss_schema.AttributedDateTime;
import cgl.axis.services.WSCTX.wss_schema.TimestampType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.axis.types.URI;

/**
 * Process-wide store of operation results. They are kept as two serialized Hashtable files under
 * "wsctx.tomcat.home"/temp, so the response handler and waiting callers share them across
 * instances. Every access rereads a whole file and rewrites it, holding the lock from lock().
 */
public class SingletonObject
{
	/**
	 * Created on the first getSingletonObject call and returned by every later one.
	 */
	private static SingletonObject ref;
	/**
	 * In-memory copies that each successful reread replaces. When a reread fails, the copy left
	 * from the previous access is what gets updated and written back.
	 */
	private Hashtable get_context_table = new Hashtable();
	private Hashtable set_context_table = new Hashtable();
	private static Properties bootstrap = null;
	/**
	 * Both paths stay null until the first getSingletonObject call fills them.
	 */
	private static String get_context_file_name;
	private static String set_context_file_name;

	/**
	 * Failures in loading the properties or creating either file are printed, and the instance is
	 * still created.
	 */
	public static SingletonObject getSingletonObject()
	{
		if(ref == null)
		{
			try
			{
			  bootstrap = BootStrap.loadProperties("wsctx_bootstrap.properties");
			}
			catch(Exception e)
			{
			  e.printStackTrace();
			}
			try
			{
				String file_name = bootstrap.getProperty("wsctx.tomcat.home");
	    		// With wsctx.tomcat.home set to "/srv/tc" this gives
	    		// "/srv/tc/temp/wsctx_setcontext.txt". createNewFile makes the file only if it is
	    		// absent and does not create the temp directory, so a missing directory shows up
	    		// as a printed IOException.
	    		set_context_file_name = new StringBuffer().append(file_name).append("/temp/wsctx_setcontext.txt").toString();

				File file = new File(set_context_file_name);
				// A new file is empty, so its first reread fails on the ObjectInputStream header
				// and is caught; the empty in-memory table is then written, which gives the file
				// its first content.
				file.createNewFile();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			try
			{
				String file_name = bootstrap.getProperty("wsctx.tomcat.home");
	    		get_context_file_name = new StringBuffer().append(file_name).append("/temp/wsctx_getcontext.txt").toString();

				File file = new File(get_context_file_name);
				file.createNewFile();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			ref = new SingletonObject();
		}
		return ref;
	}

	/**
	 * Each reread and rewrite of a result file runs in one block on the class monitor, which keeps
	 * out the other threads of this JVM, and holds this lock on name + ".lock", which keeps out the
	 * other JVM that shares the file. Closing the lock's channel releases it.
	 */
	private static FileLock lock(String name) throws IOException
	{
		// Blocks until the exclusive lock is granted; "rw" mode creates the .lock file if it does
		// not exist yet.
		return new RandomAccessFile(new StringBuffer().append(name).append(".lock").toString(), "rw").getChannel().lock();
	}

	/**
	 * Consuming read: returns what is stored for context_uri, or null if nothing is, and then
	 * stores the waiting marker in its place even when a real result was found. A null context_uri
	 * makes Hashtable.get throw NullPointerException, which leaves through the finally block.
	 */
	private ContextType getGetContextOperationResultAsContext(URI context_uri) throws IOException
	{
	   ContextType result = null;
	   synchronized(SingletonObject.class)
	   {
	   FileLock lock = lock(get_context_file_name);
	   try
	   {
		// Check if state has to be retrieved
	    FileInputStream in = null;
	    try
        {
	      File fileIn = new File(get_context_file_name);
	      in = new FileInputStream(fileIn);
	      ObjectInputStream objectIn = new ObjectInputStream(in);
	      // The whole table is reread, so entries written by any other access since this object's
	      // last one are seen.
	      get_context_table = (Hashtable) objectIn.readObject();
	      in.close();
		}
	    catch(Exception e)
           {
	      if(in != null)
	      {
	        in.close();
	      }
	   }

	   // Retrieving
	   result = (ContextType) get_context_table.get(context_uri);

	   // Check if state has to be stored
       try
       {
          // Opening the output stream truncates the file at once; if writing then fails, the file
          // is left empty or partial and the next reread falls back to the in-memory copy.
          FileOutputStream out = new FileOutputStream(get_context_file_name);
          ContextType waiting_marker = new ContextType();
          // The marker shows that a poll has already happened and no reply has replaced it yet;
          // the first poll for a new URI still returns null.
          waiting_marker.setType(new URI("context://waiting"));
          get_context_table.put(context_uri, waiting_marker);
          ObjectOutputStream objectOut = new ObjectOutputStream(out);
          // Write object out to disk
          objectOut.writeObject(get_context_table);
          objectOut.flush();
          out.close();
	   }
	   catch( Exception ex )
	   {
          System.out.println(new StringBuffer().append("Error in loading ").append(get_context_file_name).append(" for write purposes!").toString());
	   }

	   return result;
	   }
	   finally
	   {
	     // Closing the channel also releases the lock, on both the normal and the exceptional
	     // path.
	     lock.channel().close();
	   }
	   }
	}

	/**
	 * Overwrites whatever is stored under context_uri with the reply, including a waiting marker,
	 * so the next getGetContextOperationResultAsContext call returns it once.
	 */
	public void setGetContextOperationResult(URI context_uri, ContextType context) throws IOException
	{
	   synchronized(SingletonObject.class)
	   {
	   FileLock lock = lock(get_context_file_name);
	   try
	   {
		// Check if state has to be retrieved
	    FileInputStream in = null;
	    try
       {
	     File fileIn = new File(get_context_file_name);
	     in = new FileInputStream(fileIn);
	     ObjectInputStream objectIn = new ObjectInputStream(in);
	     get_context_table = (Hashtable) objectIn.readObject();
	     in.close();
	   }
	   catch(Exception e)
       {
	      if(in != null)
	      {
	        in.close();
	      }
	   }

        // Check if state has to be stored
	    try
        {
		  FileOutputStream out = new FileOutputStream(get_context_file_name);
	      get_context_table.put(context_uri, context);
	      ObjectOutputStream objectOut = new ObjectOutputStream(out);
	      // write object out to disk
	      objectOut.writeObject(get_context_table);
	      objectOut.flush();
	      out.close();
	    }
	    catch( Exception ex )
	    {
          System.out.println(new StringBuffer().append("Error in loading ").append(get_context_file_name).append(" for write purposes!").toString());
	    }
	   }
	   finally
	   {
	     lock.channel().close();
	   }
	   }
    }

   public ContextType getContext(ContextManagerPortTypeSoapBindingStub binding, GetContents getcontents)
   {
	   ContextType context = null;
	   try
       {
          // The stub's return value is not used, because the reply is expected through the
          // response handler instead; a RemoteException is printed and polling still goes ahead.
          binding.getContents(getcontents);
	   }
	   catch(RemoteException ex)
	   {
          ex.printStackTrace();
	   }
       // This is the context placed in the request, so the polling key is the identifier that was
       // asked for.
       context = getcontents.getContext();
       URI uri = null;
       if(context != null)
       {
          ContextIdentifierType identifiertype = context.getContextIdentifier();
          if(identifiertype != null)
          { 
        	  String context_uri =  identifiertype.getValue().toString();
        	  try
        	  {
        		  uri = new URI(context_uri);
        		  
        	  }
        	  catch(Exception ex)
        	  {
        		  ex.printStackTrace();
        	  }

           }
        }
        // Poll the stored result written by the response handler
        try 
        {
           int i = 0;
           do 
           {
             i++;
             context = getGetContextOperationResultAsContext(uri);
             Thread.sleep(100);
             if(context != null && context.getType() == null)
             {
               return context;
             }
             if(context != null && context.getType().equals(new URI("context://null")))
             {
               return null;
             }
             // Nothing stored yet (null, or "waiting" after the first read) is polled up to 100 reads,
             // about 10 seconds at 100 ms per read. Any other type is the stored result.
             if (context != null && !context.getType().equals(new URI("context://waiting")))
             {
               return context;
             } else if (i > 100)
             {
               // The check comes after the read, so this return follows the 101st read at i = 101,
               // roughly 10.1 seconds of sleeps.
               return null;
             }
            } while (true);
         } catch (Exception e) 
         {
           // Any exception during polling, including the NullPointerException from a null uri, is
           // printed and ends in the null return below.
           System.err.println(e);
         }
         return null;
	 }

    /**
     * Consuming read of the set table: returns the stored message or null, then stores "" under
     * the key so that a later poll does not see the same acknowledgement again.
     */
    private String getSetContextOperationResult(URI context_uri) throws IOException
    {
	   String result = null;
	   synchronized(SingletonObject.class)
	   {
	   FileLock lock = lock(set_context_file_name);
	   try
	   {
	   // Check if state has to be retrieved
	    FileInputStream in = null;
	    try
        {
	      File fileIn = new File(set_context_file_name);
	      in = new FileInputStream(fileIn);
	      ObjectInputStream objectIn = new ObjectInputStream(in);
	      set_context_table = (Hashtable) objectIn.readObject();
	      in.close();
		}
	    catch(Exception e)
		{
	      if(in != null)
	      {
	        in.close();
	      }
		}

      // Retrieving
      result = (String) set_context_table.get(context_uri);

      // Check if state has to be stored
      try
      {
	    FileOutputStream out = new FileOutputStream(set_context_file_name);
	    // Storing
	    set_context_table.put(context_uri, "");
	    ObjectOutputStream objectOut = new ObjectOutputStream(out);
	    // Write object out to disk
	    objectOut.writeObject(set_context_table);
	    objectOut.flush();
	    out.close();
	  }
	  catch( Exception ex )
	  {
        System.out.println(new StringBuffer().append("Error in loading ").append(set_context_file_name).append(" for write purposes!").toString());
	  }
      return result;
	   }
	   finally
	   {
	     lock.channel().close();
	   }
	   }
	}

    /**
     * Stores message under context_uri and replaces any "" left by an earlier poll.
     */
    public void setSetContextOperationResult(URI context_uri, String message) throws IOException
    {
	   synchronized(SingletonObject.class)
	   {
	   FileLock lock = lock(set_context_file_name);
	   try
	   {
	   // Check if state has to be retrieved
	   FileInputStream in = null;
	   try
       {
	     File fileIn = new File(set_context_file_name);
	     in = new FileInputStream(fileIn);
	     ObjectInputStream objectIn = new ObjectInputStream(in);
	     set_context_table = (Hashtable) objectIn.readObject();
	     in.close();
	   }
	   catch(Exception e)
       {
	      if(in != null)
	      {
	        in.close();
	      }
       }
       // Check if state has to be stored
       try
       {
	     FileOutputStream out = new FileOutputStream(set_context_file_name);
	     set_context_table.put(context_uri, message);
	     ObjectOutputStream objectOut = new ObjectOutputStream(out);
	     // Write object out to disk
	     objectOut.writeObject(set_context_table);
	     objectOut.flush();
	     out.close();
	   }
	   catch( Exception ex )
	   {
         System.out.println(new StringBuffer().append("Error in loading ").append(set_context_file_name).append(" for write purposes!").toString());
	   }
	   }
	   finally
	   {
	     lock.channel().close();
	   }
	   }
    }

    /**
     * Returns true as soon as a non-empty message is stored for the request's identifier, and
     * false when the polls run out or an exception occurs. A null identifier makes the first poll
     * throw, so the result is then false.
     */
    public boolean setContext(ContextManagerPortTypeSoapBindingStub binding, SetContents setcontents)
    {
	   boolean check = true;
	   try
       {
          binding.setContents(setcontents);
	   }
	   catch(RemoteException ex)
	   {
  	     ex.printStackTrace();
	   }
	   ContextType context = setcontents.getContext();
	   URI uri = null;
       if(context != null)
       {
         ContextIdentifierType identifiertype = context.getContextIdentifier();
         if(identifiertype != null)
         {
           String context_uri =  identifiertype.getValue().toString();
           try
           {
             uri = new URI(context_uri);
           }
           catch(Exception ex)
           {
        	    ex.printStackTrace();
           }
         }
       } 
       // Poll the stored result until it is set or the attempts run out
       try 
       {
          // The loop continues while i <= 10 after the increment, so it reads up to 11 times,
          // about 1.1 seconds of sleeps, before giving up.
          int i = 0;
          do
          {
           i++;
           String result = getSetContextOperationResult(uri);
           Thread.sleep(100);
           // "" is the consumed marker written by getSetContextOperationResult; null means none yet.
           if(result != null && !result.equals(""))
           {
            return check;
           }
          } while (i <= 10);
          check = false;
       } catch (Exception e) 
       {
    	  System.err.println(e);
    	  check = false;
       }
       return check;
	}
	
	/**
	 * Prints the context's identifier, parent, data, timeout, timestamps, first related context
	 * and each non-null child identifier to standard output; a null context prints "context =
	 * null" instead.
	 */
	public void print(ContextType context)
	{

		if(context != null)
		{
			System.out.println("*********************************************************");
			System.out.println("*********************** CONTEXT *************************");
            ContextIdentifierType identifier = context.getContextIdentifier();
            if(identifier != null)
            {
              System.out.println(new StringBuffer().append("context uri = ").append(identifier.getValue()).toString());
            }
            ContextIdentifierType parent = context.getParentContextIdentifier();
            if(parent != null)
            {
              System.out.println(new StringBuffer().append("parent context identifier value = ").append(parent.getValue()).toString());
            }
            String message_element = context.getMessageElement();
            if(message_element != null)
            {
              System.out.println(new StringBuffer().append("context data = ").append(message_element).toString());
            }
            if(context != null)
            {
              System.out.println(new StringBuffer().append("time out value = ").append(context.getTimeout()).toString());
            }
            if(context != null)
            {
              TimestampType timestamp = context.getTimestamp();
              if(timestamp != null)
              {
                AttributedDateTime ctime = timestamp.getCreated();
                AttributedDateTime etime = timestamp.getExpires();
                System.out.println(new StringBuffer().append("creation   time = ").append(ctime.getAttributedDateTimeValue()).toString());
                System.out.println(new StringBuffer().append("expiration time = ").append(etime.getAttributedDateTimeValue()).toString());
              }
             }

            RelatedContext rc_array[] = context.getRelatedContext();
            if(rc_array != null && rc_array.length != 0)
            {
            RelatedContext rc = rc_array[0];
            if(rc.getContextIdentifier() != null)
            {
            System.out.println(new StringBuffer().append("related context identifier value = ").append(rc.getContextIdentifier().getValue()).toString());
            }
            if(rc.getContextIdentifier() != null)
            {
            System.out.println(new StringBuffer().append("related context identifier value = ").append(rc.getContextIdentifier().getValue()).toString());
            }
            }
            ContextIdentifierType c;
            ContextIdentifierType context_array[] = context.getChildContextIdentifier();
            if(context_array != null)
            {
            for(int i = 0; i < context_array.length; i++)
            {
            c = context_array[i];
            if(c != null)
            {
              System.out.println(new StringBuffer().append("child context identifier value = ").append(c.getValue().toString()).toString());
            }
            }
            }
            System.out.println("*********************************************************");
            }
            else
            {
             System.out.println(new StringBuffer().append("context = ").append(context).toString());
            }

          }


	}
