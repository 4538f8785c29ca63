/*
 * Tests DefaultClientService against NotifyServer instances on free loopback ports. Each test
 * pushes server lists for its own providerId through SubscriberRegistrar.publish. It then checks
 * what a server received and how many sockets it holds open. Connecting and reading run on other
 * threads, so results are polled with waitFor.
 */
package com.taobao.remoting.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.impl.ConnectionMetadata;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.NotifyServer;

public class DefaultClientServiceTest {

  /**
   * Gives each test its own providerId, since the registrar keeps published lists across tests and
   * hands a new observer the latest list for its dataId.
   */
  private static int providerCount;

  private final String providerId = "provider" + providerCount++;
  private final DefaultClientService service = new DefaultClientService();
  private final Map<Class<?>, RequestProcessor<?>> processors = new HashMap<Class<?>, RequestProcessor<?>>();
  private NotifyServer server;
  private String address;

  @Before
  public void startServer() throws Exception {
    server = new NotifyServer(0);
    address = "127.0.0.1:" + server.getPort();
  }

  @After
  public void closeServer() throws Exception {
    server.close();
  }

  @Test
  public void createClientsSendsMetadataOnEverySocketAndAnswersRequests() throws Exception {
    processors.put(String.class, (RequestProcessor<String>) request -> "re:" + request);
    push(address);
    service.createClients(providerId, "key", "value", processors, 2);
    // Repeating the call for the same key is expected to open nothing more: two sockets and two
    // metadata objects for key in all.
    service.createClients(providerId, "key", "other", processors, 2);
    // Waiting first matters, because send writes only to sockets the server has already
    // registered.
    waitFor(() -> server.openSockets() == 2);
    server.send("ping");
    // Four objects: one metadata per socket, plus the "re:ping" that each socket's processor
    // writes back.
    waitFor(() -> server.received().size() == 4);
    assertEquals(2, metadataCount(server, "key"));
    assertEquals(2, Collections.frequency(server.received(), "re:ping"));
  }

  @Test
  public void pushesCloseVanishedServersAndConnectNewOrLostOnes() throws Exception {
    push(address);
    service.createClients(providerId, "key", "value", processors);
    waitFor(() -> server.openSockets() == 1);
    NotifyServer second = new NotifyServer(0);
    push("127.0.0.1:" + second.getPort());
    // A push without the first server is expected to close its socket and to connect to the second
    // server.
    waitFor(() -> server.openSockets() == 0 && metadataCount(second, "key") == 1);

    second.close();
    // The old server is closed before the field is replaced; the new one takes the second's freed
    // port, and pushing on every poll expects a reconnect to a lost server.
    server.close();
    server = new NotifyServer(second.getPort());
    waitFor(() -> {
      push("127.0.0.1:" + second.getPort());
      return metadataCount(server, "key") > 0;
    });
  }

  @Test
  public void getByProviderIdDeliversToAKnownServer() throws Exception {
    push(address);
    service.createClients(providerId, "key", "value", processors);
    service.getByProviderId(providerId, "key").oneway("hello");
    waitFor(() -> server.received().contains("hello"));
  }

  @Test
  public void getByProviderIdFailures() throws Exception {
    assertRefused("never subscribed", "key");
    service.createClients(providerId, "key", "value", processors);
    assertRefused("no server known", "key");
    // Taking a free port and closing it leaves an address where nothing listens, so connecting is
    // refused.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    push("127.0.0.1:" + closed.getLocalPort());
    assertRefused("connecting fails", "key");
    push(address);
    assertRefused("unknown metaKey", "unknown");
  }

  @Test
  public void closeClientsClosesOnlyThatMetaKey() throws Exception {
    push(address);
    service.createClients(providerId, "gone", "value", processors);
    service.createClients(providerId, "kept", "value", processors);
    waitFor(() -> server.openSockets() == 2);
    service.closeClients(providerId, "gone");
    waitFor(() -> server.openSockets() == 1);
    // The repeated push is expected to resend kept's metadata without reopening gone, so one
    // socket stays open.
    push(address);
    waitFor(() -> metadataCount(server, "kept") == 2);
    assertEquals(1, server.openSockets());
    assertRefused("closed metaKey", "gone");
  }

  @Test
  public void nsServerCountFollowsTheLastPush() throws Exception {
    assertTrue(service.notReceivedNSServers(providerId));
    service.createClients(providerId, "key", "value", processors);
    // Both entries count although they share an address; the empty push afterwards counts as no
    // servers received.
    push(address, address + "?_CONNECTIONNUM=1");
    assertFalse(service.notReceivedNSServers(providerId));
    assertEquals(2, service.nsServerCount(providerId));
    push();
    assertTrue(service.notReceivedNSServers(providerId));
  }

  @Test
  public void connectionSumReplacesThePushedConnectionNumber() throws Exception {
    // connectionSum 2 is expected to win over the pushed _CONNECTIONNUM=1.
    push(address + "?_CONNECTIONNUM=1");
    service.createClients(providerId, "key", "value", processors, 2);
    waitFor(() -> server.openSockets() == 2);
  }

  private void push(String... servers) {
    SubscriberRegistrar.publish(providerId, Arrays.<Object>asList(servers));
  }

  /**
   * fail throws AssertionError, which the catch does not take, so a returned client fails the test
   * with why.
   */
  private void assertRefused(String why, String metaKey) {
    try {
      service.getByProviderId(providerId, metaKey);
      fail(why);
    } catch (RemotingException expected) {
    }
  }

  private static int metadataCount(NotifyServer server, String metaKey) {
    int count = 0;
    for (Object o : server.received()) {
      count += o instanceof ConnectionMetadata && ((ConnectionMetadata) o).getMetaKey().equals(metaKey) ? 1 : 0;
    }
    return count;
  }

  /**
   * Checks every 20 ms and fails after 250 sleeps, about five seconds.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; !condition.getAsBoolean(); i++) {
      assertTrue("timed out", i < 250);
      Thread.sleep(20);
    }
  }
}
