// Stand-in for the server end of the "_NOTIFY" connections: keeps what arrives, answers nothing.
package stub;

import com.taobao.remoting.impl.ConnectionMetadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts loopback connections on a daemon thread and reads each socket's serialized objects into
 * one shared list on that socket's own daemon thread; send writes to every open socket's stream,
 * and close stops accepting before closing those streams.
 */
public class NotifyServer {

  private final ServerSocket server;
  private final List<Object> received = new CopyOnWriteArrayList<Object>();
  private final List<ObjectOutputStream> outs = new CopyOnWriteArrayList<ObjectOutputStream>();
  private final Thread acceptor;

  /** Listens on the loopback port; 0 picks a free one, which getPort reports. */
  public NotifyServer(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    acceptor = daemon(() -> {
      try {
        while (true) {
          Socket socket = server.accept();
          daemon(() -> serve(socket));
        }
      } catch (IOException e) {
        // closed
      }
    });
  }

  private static Thread daemon(Runnable task) {
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private void serve(Socket socket) {
    ObjectOutputStream out = null;
    try (Socket s = socket) {
      out = new ObjectOutputStream(s.getOutputStream());
      out.flush();
      outs.add(out);
      ObjectInputStream in = new ObjectInputStream(s.getInputStream());
      while (true) {
        Object message = in.readObject();
        received.add(message);
        if (message instanceof ConnectionMetadata) {
          ConnectionMetadata metadata = (ConnectionMetadata) message;
          message = "ConnectionMetadata " + metadata.getMetaKey() + "=" + metadata.getMetaValue();
        }
        System.out.println("NotifyServer received: " + message);
      }
    } catch (Exception e) {
      outs.remove(out);
    }
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public List<Object> received() {
    return received;
  }

  public int openSockets() {
    return outs.size();
  }

  public void send(Object message) throws IOException {
    for (ObjectOutputStream out : outs) {
      out.writeObject(message);
      out.flush();
    }
  }

  /** Returns once the port is free again. */
  public void close() throws Exception {
    server.close();
    acceptor.join();
    for (ObjectOutputStream out : outs) {
      out.close();
    }
  }
}
