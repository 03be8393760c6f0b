/*
 * STAND-IN for the message broker, which can't be had here. It listens on wsctx.nb.host and
 * wsctx.nb.port; the first line of each connection names its topic, and every later line that a
 * connection sends is passed to every other connection on the same topic.
 */
package standin;

import cgl.axis.services.WSCTX.wsctx_respond_handler.BootStrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

public class TopicBroker extends Thread
{
  private static Vector connections = new Vector();
  private Socket socket;
  private String topic;

  private TopicBroker(Socket socket)
  {
    this.socket = socket;
  }

  public void run()
  {
    try
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
      topic = in.readLine();
      connections.add(this);
      String line;
      while((line = in.readLine()) != null)
      {
        byte[] bytes = new StringBuffer().append(line).append("\n").toString().getBytes("UTF-8");
        synchronized(connections)
        {
          for(int i = 0; i < connections.size(); i++)
          {
            TopicBroker other = (TopicBroker) connections.get(i);
            if(other != this && other.topic.equals(topic))
            {
              OutputStream out = other.socket.getOutputStream();
              out.write(bytes);
              out.flush();
            }
          }
        }
      }
      connections.remove(this);
      socket.close();
    }
    catch(IOException e)
    {
      connections.remove(this);
      e.printStackTrace();
    }
  }

  /**
   * Binds the port, then accepts connections on a thread of its own.
   */
  public static void main(String[] args) throws Exception
  {
    Properties bootstrap = BootStrap.loadProperties("wsctx_bootstrap.properties");
    final ServerSocket server = new ServerSocket(Integer.parseInt(bootstrap.getProperty("wsctx.nb.port")), 50,
        InetAddress.getByName(bootstrap.getProperty("wsctx.nb.host")));
    System.out.println(new StringBuffer().append("Broker stand-in listening on ").append(server.getLocalSocketAddress()).toString());
    new Thread()
    {
      public void run()
      {
        try
        {
          while(true)
          {
            new TopicBroker(server.accept()).start();
          }
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }
    }.start();
  }
}
