package com.taobao.remoting;

import com.taobao.remoting.impl.DefaultClientManager;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Keeps one client per appType and url.
 */
public abstract class ClientManager {

  private static final ClientManager impl = new DefaultClientManager();

  public static ClientManager getImpl() {
    return impl;
  }

  /**
   * A null executor runs the processors on the socket's reading thread.
   */
  public abstract Client get(String appType, String url, Executor executor,
                             Map<Class<?>, RequestProcessor<?>> processors) throws RemotingException, InterruptedException;

  public abstract void closeEnsureNoReconnect(String appType, String url);
}
