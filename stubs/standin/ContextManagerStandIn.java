/*
 * STAND-IN for the context manager service, which can't be had here. It keeps contexts in memory by
 * identifier and answers each request by calling back the response handler that the request's
 * context names as its contextService, before the request returns: setContents stores the context
 * and calls back contentsSet; getContents calls back contents with the stored context, or
 * unknownContextFault when none is stored; a context with no identifier gets generalFault.
 */
package standin;

import cgl.axis.services.WSCTX.wsctx_respond_handler.BootStrap;
import cgl.axis.services.WSCTX.wsctx_schema.AssertionType;
import cgl.axis.services.WSCTX.wsctx_schema.Contents;
import cgl.axis.services.WSCTX.wsctx_schema.ContextType;
import cgl.axis.services.WSCTX.wsctx_schema.FaultType;
import cgl.axis.services.WSCTX.wsctx_schema.GetContents;
import cgl.axis.services.WSCTX.wsctx_schema.SetContents;
import cgl.axis.services.WSCTX.wsctx_schema.UnknownContextFault;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextManagerPortType;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextResponseHandlerPortType;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextResponseHandlerPortTypeServiceLocator;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

public class ContextManagerStandIn implements ContextManagerPortType
{
  private static Hashtable contexts = new Hashtable();

  public void getContents(GetContents body) throws RemoteException
  {
    ContextType context = body.getContext();
    ContextResponseHandlerPortType handler = handler(context);
    if(context.getContextIdentifier() == null)
    {
      handler.generalFault(new FaultType());
      return;
    }
    ContextType stored = (ContextType) contexts.get(context.getContextIdentifier().getValue());
    if(stored == null)
    {
      handler.unknownContextFault(new UnknownContextFault());
    }
    else
    {
      handler.contents(new Contents(stored));
    }
  }

  public void setContents(SetContents body) throws RemoteException
  {
    ContextType context = body.getContext();
    ContextResponseHandlerPortType handler = handler(context);
    if(context.getContextIdentifier() == null)
    {
      handler.generalFault(new FaultType());
      return;
    }
    contexts.put(context.getContextIdentifier().getValue(), context);
    handler.contentsSet(new AssertionType(context.getContextIdentifier().getValue().toString()));
  }

  private static ContextResponseHandlerPortType handler(ContextType context) throws RemoteException
  {
    try
    {
      URL url = new URL(context.getContextService().getName());
      return new ContextResponseHandlerPortTypeServiceLocator().getContextResponseHandlerPortType(url);
    }
    catch(Exception e)
    {
      throw new RemoteException("No response handler to call back", e);
    }
  }

  /**
   * Serves the stand-in at the address that wsctxWSDL names, on a thread of its own.
   */
  public static void main(String[] args) throws Exception
  {
    Properties bootstrap = BootStrap.loadProperties("wsctx_bootstrap.properties");
    URL url = new URL(bootstrap.getProperty("wsctxWSDL"));
    SimpleAxisServer server = new SimpleAxisServer();
    server.setMyConfig(new FileProvider(ContextManagerStandIn.class.getResourceAsStream("manager.wsdd")));
    server.setServerSocket(new ServerSocket(url.getPort(), 50, InetAddress.getByName(url.getHost())));
    server.start();
    System.out.println(new StringBuffer().append("Context manager stand-in at ").append(url).toString());
  }
}
