/*
 * Runs as a thread that listens on a broker topic. It treats each data line it reads as a context
 * URI, asks the context manager for that context and hands the result to an EventListener. The
 * no-argument constructor loads the bootstrap properties, builds a SOAP stub from wsctxWSDL and
 * then calls init, which opens the stream from wsctx.nb.host, wsctx.nb.port and wsctx.nb.topic.
 * print holds the read loop and run just calls it, while onEvent waits on SingletonObject for the
 * reply that ContextResponseHandlerPortType stores.
 */
package cgl.axis.services.WSCTX.wsctx_respond_handler.nb;

import cgl.axis.services.WSCTX.wsctx_respond_handler.BootStrap;
import cgl.axis.services.WSCTX.wsctx_respond_handler.listener.EventListener;
import cgl.axis.services.WSCTX.wsctx_respond_handler.object.SingletonObject;
import cgl.axis.services.WSCTX.wsctx_schema.ContextIdentifierType;
import cgl.axis.services.WSCTX.wsctx_schema.ContextType;
import cgl.axis.services.WSCTX.wsctx_schema.GetContents;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextManagerPortTypeServiceLocator;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextManagerPortTypeSoapBindingStub;
import cgl.axis.services.WSCTX.wsrm_schema.ServiceRefType;
import cgl.hpsearch.engine.URIBindings.NBNativeStreamHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.rpc.ServiceException;

import junit.framework.AssertionFailedError;

import org.apache.axis.types.URI;

/*
** Subscribes to a broker topic and fetches the context named by each received line
*/
public class NBSubscriber extends Thread
{
  /**
   * Static and reloaded by each no-argument construction; init and onEvent both read from it.
   */
  private static Properties bootstrap = null;
  private NBNativeStreamHandler nbstream = null;
  private String hostName;
  private String portNum;
  private String topic;
  private static boolean inited = false;
  /**
   * Shared by all instances, set only by the no-argument constructor and used by onEvent for every
   * lookup.
   */
  private static ContextManagerPortTypeSoapBindingStub binding = null;


  public NBSubscriber()
  {
  	try
  	{
	   bootstrap = BootStrap.loadProperties("wsctx_bootstrap.properties");
	   ContextManagerPortTypeServiceLocator locator = new ContextManagerPortTypeServiceLocator();
       locator.setContextManagerPortTypeEndpointAddress(bootstrap.getProperty("wsctxWSDL"));
       binding = (ContextManagerPortTypeSoapBindingStub)locator.getContextManagerPortType();
  	}
  	catch(ServiceException serviceException)
    {
      if(serviceException.getLinkedCause() != null)
      {
        serviceException.getLinkedCause().printStackTrace();
      }
      // A ServiceException aborts construction as an AssertionFailedError, while any other failure
      // is only printed and init still runs.
      throw new AssertionFailedError(new StringBuffer().append("JAX-RPC ServiceException caught: ").append(serviceException).toString());
    }
  	catch(Exception ex)
  	{
  	 ex.printStackTrace();
  	}
  	init();
  }

  public boolean init()
  {
    String hostName = bootstrap.getProperty("wsctx.nb.host");
    String portNum = bootstrap.getProperty("wsctx.nb.port");
    String topic = bootstrap.getProperty("wsctx.nb.topic");

    this.hostName = hostName;
    this.portNum = portNum;
    this.topic = topic;

    try
    {
       String endpoint = new StringBuffer().append("niotcp://").append(this.hostName).append(":").append(this.portNum).append(this.topic).toString();
       System.out.println(new StringBuffer().append("Subscribing to endpoint: ").append(endpoint).toString());
       nbstream = new NBNativeStreamHandler(endpoint);
       inited=true;
       return true;
    } 
    catch (Exception ex)
    {
       ex.printStackTrace();

       inited=false;
       return false;
    }
  }


  public InputStream getInputStream()
  {
    // Only usable after init has succeeded, because nbstream stays null until then.
    return nbstream.getInputStream();
  }

  public void run()
  {
    print();
  }

  public void print()
  {
   try
  {
    DataInputStream rawIn = new DataInputStream(getInputStream());
    BufferedInputStream buffIn = new BufferedInputStream(rawIn);
    String line = "";
    DataInputStream datain = new DataInputStream(buffIn);
    while(true)
    {
     line = datain.readLine();
     if(line != null) 
     {
      // Lines ending in SOF or EOF are stream markers: the marker text is stripped, but the line
      // is not looked up.
      if (line.endsWith("SOF"))
      {
          line = line.replaceAll("SOF", "");
      } 
      else if (line.endsWith("EOF")) 
      {
          line = line.replaceAll("EOF", "");
      } 
      else 
      {
       try
       {
       String topic_name = topic;
       // Drops the leading "/" of the topic; a topic of just "/" leaves an empty name, and then
       // every line is skipped.
       topic_name = topic_name.substring(1);
       if(topic_name != null && !topic_name.equals("") && line != null && !line.equals(""))
       {
         try
         {
          // A failed lookup is printed and the loop goes on with the next line.
          ContextType contexttype = onEvent(new URI(line));
          EventListener notify = new EventListener();
          notify.onEvent(contexttype);
         } catch(Exception e)
         {
         e.printStackTrace();
         }
        }
       }
       catch(Exception e)
       {
         e.printStackTrace();
       }
      }
     }
     else
     {
       // readLine returns null only at end of stream; the thrown EOFException leaves the loop
       // through the catch below, which ends print normally.
       throw new EOFException();
     }
  }
  }
      catch (EOFException e)
  {
      System.out.println("End of stream encountered");
  }
     catch (IOException ex) 
  {
      ex.printStackTrace();
  }
  }


  /**
   * Builds a GetContents request that names the manager and reply services from wsctxWSDL and
   * wsctxRespondWSDL, with cntx_uri as the identifier. getContext sends it and returns the stored
   * reply, or null if none comes in time.
   */
  public ContextType onEvent(URI cntx_uri) 
  {
   ContextType contexttype = new ContextType();
   ServiceRefType context_manager_serviceref_type = new ServiceRefType();
   context_manager_serviceref_type.setName(bootstrap.getProperty("wsctxWSDL"));
   contexttype.setContextManager(context_manager_serviceref_type);
   ServiceRefType context_service_serviceref_type = new ServiceRefType();
   context_service_serviceref_type.setName(bootstrap.getProperty("wsctxRespondWSDL"));
   contexttype.setContextService(context_service_serviceref_type);
   ContextIdentifierType identifiertype = new ContextIdentifierType();
   identifiertype.setValue(cntx_uri);
   contexttype.setContextIdentifier(identifiertype);
   GetContents getcontents = new GetContents();
   getcontents.setContext(contexttype);
   SingletonObject singletonobject = SingletonObject.getSingletonObject();
   contexttype = singletonobject.getContext(binding,getcontents);
   return contexttype;
  }

  /**
   * This form only stores the three values: it loads no properties, builds no stub and opens no
   * stream, and a later init would replace these values with the property values.
   */
  public NBSubscriber(String hostName,String portNum,String topic) 
  {
	  try
	  {
	   this.hostName = hostName;
	   this.portNum = portNum;
	   this.topic = topic;
	  } 
	  catch (Exception ex)
	  {
	    ex.printStackTrace();
	  }
  }


public static void main(String[] args) {
    NBSubscriber nb = new NBSubscriber();
    nb.print();
  }

}
