/*
 * Checks the lookup order of BootStrap.loadProperties. A name that is an existing file path is
 * read from disk. Otherwise the name is looked up as a classpath resource. A name found in neither
 * place gives null, and a null name is refused with a NullPointerException carrying a fixed
 * message.
 */
package cgl.axis.services.WSCTX.wsctx_respond_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class BootStrapTest
{
  @Test
  public void readsTheFilePathFirstThenTheClasspath() throws Exception
  {
    // A temporary file gives a path that surely exists on disk, so its topic value can only have
    // come from reading that path.
    File file = File.createTempFile("wsctx", ".properties");
    file.deleteOnExit();
    FileWriter writer = new FileWriter(file);
    writer.write("wsctx.nb.topic=/from-file\n");
    writer.close();
    assertEquals("/from-file", BootStrap.loadProperties(file.getPath()).getProperty("wsctx.nb.topic"));
    assertEquals("/wsctx", BootStrap.loadProperties("wsctx_bootstrap.properties").getProperty("wsctx.nb.topic"));
    assertNull(BootStrap.loadProperties("no_such.properties"));
  }

  @Test
  public void aNullNameThrows() throws Exception
  {
    try
    {
      BootStrap.loadProperties(null);
      fail("no exception");
    }
    catch(NullPointerException e)
    {
      assertEquals("File name cannot be null.", e.getMessage());
    }
  }
}
