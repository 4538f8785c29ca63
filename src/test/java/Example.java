/*
 * Demo that starts a NotifyServer on a free loopback port and publishes its address for providerId
 * example. It opens connections for two metaKeys, with payments asking for two, and sends hello
 * through orders. It then prints the server's open socket count before and after closing payments.
 */
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.service.ClientService;
import com.taobao.remoting.service.impl.DefaultClientService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stub.NotifyServer;

public class Example {

  public static void main(String[] args) throws Exception {
    NotifyServer server = new NotifyServer(0);
    SubscriberRegistrar.publish("example", Collections.<Object>singletonList("127.0.0.1:" + server.getPort()));

    ClientService service = new DefaultClientService();
    Map<Class<?>, RequestProcessor<?>> processors = new HashMap<Class<?>, RequestProcessor<?>>();
    service.createClients("example", "orders", "v1", processors);
    service.createClients("example", "payments", "v2", processors, 2);
    service.getByProviderId("example", "orders").oneway("hello");
    // The sleeps give the server's reading threads time to record sockets and messages before the
    // counts are printed.
    Thread.sleep(500);
    System.out.println("open sockets: " + server.openSockets());
    service.closeClients("example", "payments");
    Thread.sleep(500);
    System.out.println("received " + server.received().size() + " objects; open sockets after closing payments: "
                       + server.openSockets());
    server.close();
  }
}
