/*
 * STAND-IN for the message broker's client stream handler, which can't be had here. It connects to
 * the broker stand-in (standin.TopicBroker) at the host and port of "niotcp://host:port/topic" and
 * subscribes by sending the topic as its first line; the lines published on that topic then arrive
 * on its input stream.
 */
package cgl.hpsearch.engine.URIBindings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;

public class NBNativeStreamHandler
{
  private InputStream in;

  public NBNativeStreamHandler(String endpoint) throws IOException
  {
    URI uri = URI.create(endpoint);
    Socket socket = new Socket(uri.getHost(), uri.getPort());
    OutputStream out = socket.getOutputStream();
    out.write(new StringBuffer().append(uri.getPath()).append("\n").toString().getBytes("UTF-8"));
    out.flush();
    in = socket.getInputStream();
  }

  public InputStream getInputStream()
  {
    return in;
  }
}
