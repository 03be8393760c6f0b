/*
 * Receives the context manager's replies and records them in the shared SingletonObject store,
 * where callers blocked in getContext or setContext poll for them. A returned context is stored
 * under its identifier URI, and a set acknowledgement is stored under its correlation id. The
 * constructor reloads the bootstrap properties and reads wsctx.debug to switch console tracing,
 * while the two fault callbacks only print their name.
 */
package cgl.axis.services.WSCTX.wsctx_respond_handler;

import cgl.axis.services.WSCTX.wsctx_respond_handler.object.SingletonObject;
import cgl.axis.services.WSCTX.wsctx_schema.AssertionType;
import cgl.axis.services.WSCTX.wsctx_schema.Contents;
import cgl.axis.services.WSCTX.wsctx_schema.ContextType;
import cgl.axis.services.WSCTX.wsctx_schema.FaultType;
import cgl.axis.services.WSCTX.wsctx_schema.UnknownContextFault;

import java.util.Properties;

import org.apache.axis.types.URI;

public class ContextResponseHandlerPortType 
{
  /**
   * Both fields are static, so each new instance reloads them and the latest setting applies to
   * every instance.
   */
  private static Properties bootstrap = null;
  private static boolean debugFlag = true;

  public ContextResponseHandlerPortType() 
  {
    try
    {
    	bootstrap = BootStrap.loadProperties("wsctx_bootstrap.properties");
    } 
    catch(Exception e) 
    {
       e.printStackTrace();
    }
    String debugflag = bootstrap.getProperty("wsctx.debug", "true");
    
    // Only the exact string "true" turns tracing on, and a missing key defaults to "true".
    if(debugflag.equals("true"))
    {
       debugFlag = true;
    }
    else
    {
       debugFlag = false;
    }
  }

  public void contents(Contents content) 
  {
   if(debugFlag)
   {
    System.out.println("This function is invoked by ContextManager getcontents function!");
   }

   SingletonObject object = null;
   URI context_uri = null;
   ContextType context = null;

   try
   {
	   object = SingletonObject.getSingletonObject();
       if(content != null)
       {
 	     context = content.getContext();
 	     if(context != null)
 	     {
 		  // This identifier string is the key that getContext polls, so the reply reaches the
 		  // caller that asked for that context.
 		  context_uri = new URI(context.getContextIdentifier().getValue());
 		  object.setGetContextOperationResult(context_uri, context);
 	     }
       }
   }
   catch(Exception e)
   {
	   e.printStackTrace();
   }

  }

  public void contentsSet(AssertionType content) 
  {
    if(debugFlag)
    {
      System.out.println("This function is invoked by ContextManager setcontents function!");
    }

    SingletonObject object = null;
    String content_id = content.getCorrelationId();
    if(content_id != null)
    {
      try
      {
    	  object = SingletonObject.getSingletonObject();
          // setContext's polling treats any non-empty message as success, so the correlation id
          // must equal, as a URI, the identifier of the context that was set.
          object.setSetContextOperationResult(new URI(content_id), "contentsSet");
      }
      catch(Exception e)
      {
    	  e.printStackTrace();
      }
    }
  }
  
  public void unknownContextFault(UnknownContextFault content) 
  {
	  System.out.println("unknownContextFault");
  }
  
  public void generalFault(FaultType content)
  {
	  System.out.println("generalFault");
  }
  

}
