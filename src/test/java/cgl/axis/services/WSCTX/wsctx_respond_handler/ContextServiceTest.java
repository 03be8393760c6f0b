package cgl.axis.services.WSCTX.wsctx_respond_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cgl.axis.services.WSCTX.wsctx_respond_handler.nb.NBSubscriber;
import cgl.axis.services.WSCTX.wsctx_respond_handler.object.SingletonObject;
import cgl.axis.services.WSCTX.wsctx_schema.AssertionType;
import cgl.axis.services.WSCTX.wsctx_schema.ContextIdentifierType;
import cgl.axis.services.WSCTX.wsctx_schema.ContextType;
import cgl.axis.services.WSCTX.wsctx_schema.GetContents;
import cgl.axis.services.WSCTX.wsctx_schema.SetContents;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextManagerPortTypeServiceLocator;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextManagerPortTypeSoapBindingStub;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextResponseHandlerPortTypeServiceLocator;
import cgl.axis.services.WSCTX.wsrm_schema.ServiceRefType;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import org.apache.axis.types.URI;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ContextManagerStandIn;
import standin.TopicBroker;

/**
 * The web service as the war hosts it (web.xml, server-config.wsdd), the manager and broker
 * stand-ins, all on loopback at the addresses in wsctx_bootstrap.properties.
 */
public class ContextServiceTest
{
  private static Properties bootstrap;
  private static ContextManagerPortTypeSoapBindingStub binding;
  private static SingletonObject object;
  private static String run = Long.toString(System.currentTimeMillis());
  private PrintStream stdout = System.out;
  private ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @BeforeClass
  public static void startServers() throws Exception
  {
    bootstrap = BootStrap.loadProperties("wsctx_bootstrap.properties");
    URL respond = new URL(bootstrap.getProperty("wsctxRespondWSDL"));
    Server jetty = new Server(new InetSocketAddress(respond.getHost(), respond.getPort()));
    jetty.setHandler(new WebAppContext("src/main/webapp", "/axis"));
    jetty.start();
    ContextManagerStandIn.main(new String[0]);
    TopicBroker.main(new String[0]);
    binding = binding(bootstrap.getProperty("wsctxWSDL"));
    object = SingletonObject.getSingletonObject();
  }

  @Before
  public void capture()
  {
    System.setOut(new PrintStream(printed, true));
  }

  @After
  public void release()
  {
    System.setOut(stdout);
    stdout.print(printed);
  }

  private static ContextManagerPortTypeSoapBindingStub binding(String address) throws Exception
  {
    ContextManagerPortTypeServiceLocator locator = new ContextManagerPortTypeServiceLocator();
    locator.setContextManagerPortTypeEndpointAddress(address);
    return (ContextManagerPortTypeSoapBindingStub) locator.getContextManagerPortType();
  }

  private static ContextType context(String uri, String data) throws Exception
  {
    ContextType context = new ContextType();
    ServiceRefType service = new ServiceRefType();
    service.setName(bootstrap.getProperty("wsctxRespondWSDL"));
    context.setContextService(service);
    if(uri != null)
    {
      ContextIdentifierType identifier = new ContextIdentifierType();
      identifier.setValue(new URI(uri));
      context.setContextIdentifier(identifier);
    }
    context.setMessageElement(data);
    return context;
  }

  private boolean set(String uri, String data) throws Exception
  {
    return object.setContext(binding, new SetContents(context(uri, data)));
  }

  private ContextType get(String uri) throws Exception
  {
    return object.getContext(binding, new GetContents(context(uri, null)));
  }

  @Test
  public void setThenGetReturnsTheStoredContext() throws Exception
  {
    String uri = "urn:test:" + run + ":set";
    assertTrue(set(uri, "hello"));
    ContextType context = get(uri);
    assertEquals(uri, context.getContextIdentifier().getValue().toString());
    assertEquals("hello", context.getMessageElement());
  }

  @Test
  public void unknownContextIsNullAndReportedAsAFault() throws Exception
  {
    assertNull(get("urn:test:" + run + ":unknown"));
    assertTrue(printed.toString().contains("unknownContextFault"));
  }

  @Test
  public void requestWithoutIdentifierGetsGeneralFault() throws Exception
  {
    get(null);
    assertTrue(printed.toString().contains("generalFault"));
  }

  @Test
  public void contentsSetMarksTheCorrelationIdAsSet() throws Exception
  {
    String uri = "urn:test:" + run + ":marked";
    ContextManagerPortTypeSoapBindingStub down = binding("http://localhost:1/axis/services/ContextManagerPortType");
    assertFalse(object.setContext(down, new SetContents(context(uri, "x"))));
    new ContextResponseHandlerPortTypeServiceLocator().getContextResponseHandlerPortType(
        new URL(bootstrap.getProperty("wsctxRespondWSDL"))).contentsSet(new AssertionType(uri));
    assertTrue(object.setContext(down, new SetContents(context(uri, "x"))));
  }

  @Test
  public void subscriberPrintsEachAnnouncedContextAndDropsMarkers() throws Exception
  {
    String uri = "urn:test:" + run + ":announced";
    assertTrue(set(uri, "announced data"));
    new NBSubscriber().start();
    Thread.sleep(1000);
    Socket publisher = new Socket(bootstrap.getProperty("wsctx.nb.host"), Integer.parseInt(bootstrap.getProperty("wsctx.nb.port")));
    OutputStream out = publisher.getOutputStream();
    out.write((bootstrap.getProperty("wsctx.nb.topic") + "\n" + uri + "EOF\n" + uri + "\n").getBytes("UTF-8"));
    out.flush();
    for(int i = 0; i < 100 && !printed.toString().contains("context data = announced data"); i++)
    {
      Thread.sleep(100);
    }
    publisher.close();
    String output = printed.toString();
    assertTrue(output.contains("context uri = " + uri));
    assertTrue(output.contains("context data = announced data"));
    assertFalse(output.contains("context = null"));
  }
}
