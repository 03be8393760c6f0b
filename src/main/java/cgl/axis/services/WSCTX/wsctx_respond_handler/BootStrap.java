/*
 * Reads a Properties object for a given name, trying it first as a file-system path and then as a
 * resource at the classpath root, and returns whichever is found first; main loads the shared
 * bootstrap file this way and prints it.
 */
package cgl.axis.services.WSCTX.wsctx_respond_handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties file from the file system or, failing that,
 * from the classpath.
 * 
 */
public class BootStrap {   
    /**
     * A null name throws NullPointerException before either lookup, and a name found in neither
     * place yields null rather than an exception, so callers must check the result.
     */
    public static Properties loadProperties(String fileName)
      throws Exception {
        Properties properties = null;
        if(fileName == null) 
        {
          throw new NullPointerException("File name cannot be null.");
        }
        // An IOException while opening or reading the file is dropped so that the classpath lookup
        // still runs; any other exception is rethrown.
        try 
        {
          File file = new File(fileName);
          if(file.exists()) 
          {
            properties = new Properties();
            FileInputStream in = new FileInputStream(file);
            properties.load(in);
            in.close();
            return properties;
          }
        } 
        catch (IOException _ex) { } 
        catch (Exception _ex)
        {
          throw _ex;
        }
        try
        {
          // The leading "/" makes the lookup start at the classpath root, so "a.properties" is not
          // resolved relative to this package.
          InputStream inputstream = BootStrap.class.getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
          if(inputstream != null) 
          {
            properties = new Properties();
            properties.load(inputstream);
            inputstream.close();
          }
          return properties;
        } catch (Exception exception) 
        {
          System.out.println("Properties file not found in classpath.");
          throw exception;
        }
    }

    public static void main(String args[])
    {
  	  try
  	  {
  	   Properties properties = loadProperties("wsctx_bootstrap.properties");
  	   System.out.println(properties);
  	  }
  	  catch(Exception ex)
  	  {
         ex.printStackTrace();
  	  }

    }

}
