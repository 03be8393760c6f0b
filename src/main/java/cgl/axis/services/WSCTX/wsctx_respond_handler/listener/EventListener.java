/*
 * Hands every context it receives to the one shared SingletonObject to print, passing a null
 * context on unchanged rather than skipping it.
 */
package cgl.axis.services.WSCTX.wsctx_respond_handler.listener;

import cgl.axis.services.WSCTX.wsctx_respond_handler.object.SingletonObject;
import cgl.axis.services.WSCTX.wsctx_schema.ContextType;

/**
 * Handed each context that NBSubscriber fetches for a line announced on the topic.
 */
public class EventListener
{
  /**
   * Prints the context; a null context prints as "context = null".
   */
  public void onEvent(ContextType context)
  {
    SingletonObject.getSingletonObject().print(context);
  }
}
