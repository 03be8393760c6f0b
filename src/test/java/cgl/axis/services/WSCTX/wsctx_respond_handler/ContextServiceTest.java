/*
 * Runs the response-handler web application in Jetty, starts ContextManagerStandIn and
 * TopicBroker, and drives SingletonObject against them. The servers and bindings are static, so
 * they start once for the class, and every test shares them. Each test sends System.out to its own
 * buffer, so assertions can look for printed fault names and context lines; the buffer is echoed
 * to the console afterward. Every identifier includes the run's timestamp, so contexts stored by
 * earlier runs in the same manager or result file cannot satisfy an assertion.
 */
package cgl.axis.services.WSCTX.wsctx_respond_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cgl.axis.services.WSCTX.wsctx_respond_handler.nb.NBSubscriber;
import cgl.axis.services.WSCTX.wsctx_respond_handler.object.SingletonObject;
import cgl.axis.services.WSCTX.wsctx_schema.AssertionType;
import cgl.axis.services.WSCTX.wsctx_schema.Contents;
import cgl.axis.services.WSCTX.wsctx_schema.ContextIdentifierType;
import cgl.axis.services.WSCTX.wsctx_schema.ContextType;
import cgl.axis.services.WSCTX.wsctx_schema.GetContents;
import cgl.axis.services.WSCTX.wsctx_schema.SetContents;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextManagerPortTypeServiceLocator;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextManagerPortTypeSoapBindingStub;
import cgl.axis.services.WSCTX.wsctx_service.stubs.ContextResponseHandlerPortTypeServiceLocator;
import cgl.axis.services.WSCTX.wsrm_schema.ServiceRefType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
  /**
   * Points at port 1 on localhost, where the tests expect no manager. Any result returned through
   * this binding must therefore come from the test calling the response handler itself.
   */
  private static ContextManagerPortTypeSoapBindingStub down;
  private static SingletonObject object;
  /**
   * Milliseconds at class load, added to every uri, for example "urn:test:<run>:set", so
   * identifiers differ between runs.
   */
  private static String run = Long.toString(System.currentTimeMillis());
  /**
   * Saved before any test redirects output, so release can put the console back.
   */
  private PrintStream stdout = System.out;
  /**
   * JUnit 4 creates a new instance for each test method, so each test gets a fresh buffer and sees
   * only its own output.
   */
  private ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @BeforeClass
  public static void startServers() throws Exception
  {
    bootstrap = BootStrap.loadProperties("wsctx_bootstrap.properties");
    URL respond = new URL(bootstrap.getProperty("wsctxRespondWSDL"));
    // Jetty binds to the host and port parsed from wsctxRespondWSDL. The handler URLs that
    // context() and handler() build must reach this server for callbacks to land.
    Server jetty = new Server(new InetSocketAddress(respond.getHost(), respond.getPort()));
    jetty.setHandler(new WebAppContext("src/main/webapp", "/axis"));
    jetty.start();
    // Both main methods return once their accept threads are running, so setup continues while
    // those threads serve.
    ContextManagerStandIn.main(new String[0]);
    TopicBroker.main(new String[0]);
    binding = binding(bootstrap.getProperty("wsctxWSDL"));
    down = binding("http://localhost:1/axis/services/ContextManagerPortType");
    object = SingletonObject.getSingletonObject();
  }

  @Before
  public void capture()
  {
    // Autoflush is on, so lines printed by other threads reach the buffer without an explicit
    // flush.
    System.setOut(new PrintStream(printed, true));
  }

  @After
  public void release()
  {
    System.setOut(stdout);
    // Restores the console first, then replays what the test printed so it still shows in the test
    // log.
    stdout.print(printed);
  }

  /**
   * Uses the generated locator with its endpoint overridden, so one service class can reach either
   * the manager or the dead port.
   */
  private static ContextManagerPortTypeSoapBindingStub binding(String address) throws Exception
  {
    ContextManagerPortTypeServiceLocator locator = new ContextManagerPortTypeServiceLocator();
    locator.setContextManagerPortTypeEndpointAddress(address);
    return (ContextManagerPortTypeSoapBindingStub) locator.getContextManagerPortType();
  }

  /**
   * Gives a client for the same response handler that every test context names as its
   * contextService. Through it, a test can deliver callbacks directly instead of through the
   * manager.
   */
  private static cgl.axis.services.WSCTX.wsctx_service.stubs.ContextResponseHandlerPortType handler() throws Exception
  {
    return new ContextResponseHandlerPortTypeServiceLocator().getContextResponseHandlerPortType(new URL(bootstrap.getProperty("wsctxRespondWSDL")));
  }

  /**
   * Naming the response handler as contextService tells ContextManagerStandIn where to call back.
   * A null uri leaves the identifier unset, which the manager answers with generalFault.
   */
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
    // The derived id is "urn:test:<run>:set:typed". Giving it a type shows that a typed context is
    // stored and fetched the same way.
    ContextType typed = context(uri + ":typed", "typed data");
    typed.setType(new URI("context://typed"));
    assertTrue(object.setContext(binding, new SetContents(typed)));
    assertEquals("typed data", get(uri + ":typed").getMessageElement());
  }

  @Test
  public void contentsArrivingAfterTheRequestEndThePendingGet() throws Exception
  {
    final String uri = "urn:test:" + run + ":late";
    new Thread()
    {
      public void run()
      {
        try
        {
          // The one-second delay makes the contents arrive after getContext through the
          // unreachable binding has started. That getContext must still be waiting when they come.
          Thread.sleep(1000);
          handler().contents(new Contents(context(uri, "late data")));
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }.start();
    assertEquals("late data", object.getContext(down, new GetContents(context(uri, null))).getMessageElement());
  }

  /**
   * The service's JVM and the caller's each hold a SingletonObject of their own over the same
   * result file; two instances stand for them here.
   */
  @Test
  public void resultsStoredByTwoProcessesAtOnceAreAllKept() throws Exception
  {
    // Thread 0 writes ids ending 0 to 19 through the shared object; thread 1 writes ids 20 to 39
    // through a second instance. All 40 must read back with their own data, so neither writer may
    // lose the other's entries.
    final String uri = "urn:test:" + run + ":together:";
    Thread[] processes = new Thread[2];
    for(int t = 0; t < processes.length; t++)
    {
      final int first = t * 20;
      final SingletonObject own = t == 0 ? object : new SingletonObject();
      processes[t] = new Thread()
      {
        public void run()
        {
          try
          {
            for(int i = first; i < first + 20; i++)
            {
              own.setGetContextOperationResult(new URI(uri + i), context(uri + i, "data " + i));
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      };
      processes[t].start();
    }
    for(int t = 0; t < processes.length; t++)
    {
      processes[t].join();
    }
    for(int i = 0; i < 40; i++)
    {
      assertEquals("data " + i, get(uri + i).getMessageElement());
    }
  }

  @Test
  public void unknownContextIsNullAndReportedAsAFault() throws Exception
  {
    // ContextManagerStandIn finds nothing stored under this id and calls unknownContextFault. Its
    // name must then appear in the captured output.
    assertNull(get("urn:test:" + run + ":unknown"));
    assertTrue(printed.toString().contains("unknownContextFault"));
  }

  @Test
  public void requestWithoutIdentifierGetsGeneralFault() throws Exception
  {
    // Without an identifier, the manager calls generalFault for both get and set, so set reports
    // false.
    assertNull(get(null));
    assertTrue(printed.toString().contains("generalFault"));
    assertFalse(set(null, "x"));
  }

  @Test
  public void contentsSetMarksTheCorrelationIdAsSet() throws Exception
  {
    String uri = "urn:test:" + run + ":marked";
    // The manager is unreachable and nothing is marked yet, so this first set reports false. The
    // same call succeeds only after contentsSet arrives directly with the same uri.
    assertFalse(object.setContext(down, new SetContents(context(uri, "x"))));
    handler().contentsSet(new AssertionType(uri));
    assertTrue(object.setContext(down, new SetContents(context(uri, "x"))));
  }

  @Test
  public void subscriberPrintsEachAnnouncedContextAndDropsMarkers() throws Exception
  {
    String uri = "urn:test:" + run + ":announced";
    // Storing the context first lets the subscriber's fetch find it when the line is announced.
    assertTrue(set(uri, "announced data"));
    new NBSubscriber().start();
    // TopicBroker forwards lines only to connections already registered. The pause gives the
    // subscriber time to send its topic line before anything is published.
    Thread.sleep(1000);
    Socket publisher = new Socket(bootstrap.getProperty("wsctx.nb.host"), Integer.parseInt(bootstrap.getProperty("wsctx.nb.port")));
    OutputStream out = publisher.getOutputStream();
    // The first line subscribes the publisher to the topic. The next two are forwarded to the
    // subscriber: the uri with "EOF" appended, then the bare uri. Since "context = null" must not
    // appear, the EOF-suffixed line has to be dropped rather than fetched.
    out.write((bootstrap.getProperty("wsctx.nb.topic") + "\n" + uri + "EOF\n" + uri + "\n").getBytes("UTF-8"));
    out.flush();
    // Polls every 100 ms for up to 100 rounds, about 10 seconds, for the announced data.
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

  @Test
  public void subscriberStopsAtTheEndOfTheStream() throws Exception
  {
    // Overriding getInputStream with an empty stream makes the first read hit end of stream. The
    // thread must then finish within the five-second join.
    NBSubscriber subscriber = new NBSubscriber("localhost", "5045", "/wsctx")
    {
      public InputStream getInputStream()
      {
        return new ByteArrayInputStream(new byte[0]);
      }
    };
    // Being a daemon, a subscriber that fails to stop cannot keep the JVM alive after the tests.
    subscriber.setDaemon(true);
    subscriber.start();
    subscriber.join(5000);
    assertFalse(subscriber.isAlive());
  }
}
