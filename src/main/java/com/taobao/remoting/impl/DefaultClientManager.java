/*
 * Hands out one DefaultClient per appType and url, and replaces it once it is closed. A client
 * opens _CONNECTIONNUM sockets (default 1) to the url's host:port, each with a daemon thread
 * running read. Read deserializes incoming objects, runs the processor for their exact class
 * inline or on the executor, and writes non-null answers back on that socket. Oneway sends
 * ConnectionMetadata on every socket and other messages round-robin, and a lost connection closes
 * the whole client.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.util.ConnectionUrl;
import com.taobao.remoting.util.LoggerInit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;

/**
 * One client per appType and url. Objects travel by Java serialization over plain sockets, each
 * socket with its own daemon reading thread.
 */
public class DefaultClientManager extends ClientManager {

  private static final Log log = LoggerInit.LOGGER;

  private final Map<String, DefaultClient> clients = new HashMap<String, DefaultClient>();

  public synchronized Client get(String appType, String url, Executor executor,
                                 Map<Class<?>, RequestProcessor<?>> processors) throws RemotingException {
    DefaultClient client = clients.get(appType + url);
    // A closed client, for instance one whose reader lost its connection, is replaced; a
    // constructor that throws leaves the map unchanged.
    if (client == null || client.closed) {
      client = new DefaultClient(url, executor, processors);
      clients.put(appType + url, client);
    }
    return client;
  }

  public synchronized void closeEnsureNoReconnect(String appType, String url) {
    DefaultClient client = clients.remove(appType + url);
    if (client != null) {
      client.close();
    }
  }

  static class DefaultClient implements Client {

    final String url;
    final Executor executor;
    final Map<Class<?>, RequestProcessor<?>> processors;
    final Socket[] sockets;
    final ObjectOutputStream[] outs;
    int next;
    volatile boolean closed;

    DefaultClient(String url, Executor executor, Map<Class<?>, RequestProcessor<?>> processors)
        throws RemotingException {
      this.url = url;
      this.executor = executor;
      this.processors = processors;
      String num = ConnectionUrl.getProperty(url, "_CONNECTIONNUM");
      sockets = new Socket[num == null ? 1 : Integer.parseInt(num)];
      outs = new ObjectOutputStream[sockets.length];
      String address = url.split("\\?")[0];
      int colon = address.lastIndexOf(':');
      try {
        for (int i = 0; i < sockets.length; i++) {
          sockets[i] = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
          outs[i] = new ObjectOutputStream(sockets[i].getOutputStream());
          // Flushing sends the stream header that the peer's ObjectInputStream constructor blocks
          // on; the input side is built in the reader thread, so this loop never waits for the
          // server's header.
          outs[i].flush();
          final int index = i;
          Thread reader = new Thread(() -> read(index));
          reader.setDaemon(true);
          reader.start();
        }
      } catch (Exception e) {
        close();
        throw new RemotingException("连接失败: " + url, e);
      }
    }

    @SuppressWarnings("unchecked")
    private void read(int index) {
      try {
        ObjectInputStream in = new ObjectInputStream(sockets[index].getInputStream());
        while (true) {
          Object request = in.readObject();
          RequestProcessor<Object> processor = processors == null ? null
              : (RequestProcessor<Object>) processors.get(request.getClass());
          if (processor == null) {
            log.warn("没有处理" + request.getClass().getName() + "的RequestProcessor: " + url);
            continue;
          }
          Runnable task = () -> {
            Object response = processor.handleRequest(request);
            try {
              if (response != null) {
                write(index, response);
              }
            } catch (RemotingException e) {
              log.error(e.getMessage(), e);
            }
          };
          // With no executor the processor runs on this thread, so nothing more is read from the
          // socket until it returns.
          if (executor == null) {
            task.run();
          } else {
            executor.execute(task);
          }
        }
      } catch (Exception e) {
        // Any failure, including a processor exception thrown on this thread, ends reading; unless
        // close already ran, the whole client is closed so that get replaces it.
        if (!closed) {
          log.warn("连接已断开: " + url + " " + e);
          close();
        }
      }
    }

    public void oneway(Object message) throws RemotingException {
      if (message instanceof ConnectionMetadata) {
        for (int i = 0; i < outs.length; i++) {
          write(i, message);
        }
        return;
      }
      int index;
      // Only the choice of index is locked (with three sockets next runs 0,1,2,0); the write
      // itself locks just that socket's stream.
      synchronized (this) {
        index = next;
        next = (next + 1) % outs.length;
      }
      write(index, message);
    }

    private void write(int index, Object message) throws RemotingException {
      try {
        synchronized (outs[index]) {
          outs[index].writeObject(message);
          // Reset drops the back-reference table, so an object sent again goes out with its
          // current state and the table does not grow.
          outs[index].reset();
          outs[index].flush();
        }
      } catch (IOException e) {
        throw new RemotingException("发送失败: " + url, e);
      }
    }

    void close() {
      // Set before the sockets close so that reader threads treat the resulting exceptions as
      // expected; close leaves the client in the manager's map, and get notices the flag.
      closed = true;
      for (Socket socket : sockets) {
        try {
          if (socket != null) {
            socket.close();
          }
        } catch (IOException e) {
        }
      }
    }
  }
}
