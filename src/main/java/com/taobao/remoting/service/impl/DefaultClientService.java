/*
 * Keeps one subscription per provider id to a config-service topic whose pushed data is a list of
 * server addresses, and opens connections to those servers through the shared ClientManager for
 * each registered metaKey. createClients creates or reuses a TopicAddrListener and adds a metaKey
 * to it, which opens a connection to every known address and sends a ConnectionMetadata message
 * over each. Each push to handleData replaces the address list, closes connections to addresses
 * that disappeared and reopens connections for the current list. getByProviderId hands out a
 * connection to a randomly chosen address, and closeClients closes every connection of one
 * metaKey. The static listener map is only touched inside synchronized methods, each listener's
 * metaKeys list is guarded by its own monitor, and nsServers is swapped as a whole rather than
 * edited.
 */
package com.taobao.remoting.service.impl;

import com.taobao.config.client.Subscriber;
import com.taobao.config.client.SubscriberDataObserver;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.client.SubscriberRegistration;
import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.impl.ConnectionMetadata;
import com.taobao.remoting.service.ClientService;
import com.taobao.remoting.util.ConnectionUrl;
import com.taobao.remoting.util.LoggerInit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;

public class DefaultClientService implements ClientService {

  private static final Log log = LoggerInit.LOGGER;

  /**
   * Zero means no connection count is written into the URL, because formatNsUrl only sets
   * _CONNECTIONNUM when the count is above zero.
   */
  private static final int NOT_CUSTOMCONNECTIONSUM = 0;//不自定义连接数

  private static ClientManager clientMgr = ClientManager.getImpl();

  //providerId 对应的订阅监听器
  static Map<String, TopicAddrListener>                   csListeners        = new HashMap<String, TopicAddrListener>();

  public DefaultClientService() {}

  public void createClients(String providerId, String metaKey, Object metaValue,
                            Map<Class<?>, RequestProcessor<?>> processors) {
    createClients(providerId, metaKey, metaValue, processors, NOT_CUSTOMCONNECTIONSUM);
  }

  /**
   * Creating a listener subscribes to the topic at once, so address pushes can arrive before the
   * metaKey is added; addMetaKey then connects to whatever addresses are already known. A repeated
   * metaKey under the same provider is logged and ignored, so the first settings stay in force.
   */
  public synchronized void createClients(String providerId, String metaKey, Object metaValue,
                                         Map<Class<?>, RequestProcessor<?>> processors, int connectionSum) {
    TopicAddrListener listener = csListeners.get(providerId);

    if (listener == null) {
      listener = new TopicAddrListener(providerId);
      csListeners.put(providerId, listener);
    }

    listener.addMetaKey(metaKey, metaValue, processors, connectionSum);
  }

  /**
   * Throws if createClients was never called for this provider id.
   */
  public synchronized Client getByProviderId(String providerId, String metaKey) throws RemotingException {
    TopicAddrListener listener = csListeners.get(providerId);
    if (listener == null) {
      String err = "没有向配置中心订阅TOPIC[" + providerId + "]对应的NS地址.";
      log.warn(err);
      throw new RemotingException(err);
    }

    final int TRY_COUNT = 3;
    Client client = null;
    // Up to three calls to randomClient, stopping at the first non-null one; each call picks a
    // fresh random address, so a failed connection to one server can be followed by a try on
    // another. An unknown metaKey or an empty address list gives null on all three tries and ends
    // in the exception below.
    for (int i = 0; i < TRY_COUNT; i++) {
      if (client == null) {
        client = listener.randomClient(metaKey);
      } else {
        break;
      }
    }

    if (client != null)
      return client;
    throw new RemotingException("对应的providerId中没有可用的连接，providerId为：" + providerId);

  }

  /**
   * An unknown provider id is only logged; nothing is thrown.
   */
  public synchronized void closeClients(String providerId, String metaKey) {
    TopicAddrListener listener = csListeners.get(providerId);
    if (listener == null) {
      String err = "没有向配置中心订阅TOPIC[" + providerId + "]对应的NS地址.";
      log.warn(err);
      return;
    }

    listener.deleteMetaKey(metaKey);
  }

  /**
   * Reports true both for an unknown provider and for one whose subscription has not yet delivered
   * any address.
   */
  boolean notReceivedNSServers(String providerId) {
    TopicAddrListener listener = csListeners.get(providerId);
    if (listener == null) {
      return true;
    }

    return listener.nsServers.isEmpty();

  }

  int nsServerCount(String providerId) {
    TopicAddrListener listener = csListeners.get(providerId);
    if (listener == null) {
      return 0;
    }
    return listener.nsServers.size();
  }

  /**
   * Settings for one metaKey under a topic; a connCount of zero or less leaves the connection
   * count unset in the URL.
   */
  static class MetaKeyCfg {
    final String                              metaKey;
    final Object                              metaValue;
    final int                                 connCount;
    final Map<Class<?>, RequestProcessor<?>>  processors;

    public MetaKeyCfg(String metaKey, Object metaValue, Map<Class<?>, RequestProcessor<?>> processors,
                      int connectionSum) {
      super();
      this.metaKey = metaKey;
      this.metaValue = metaValue;
      this.connCount = connectionSum;
      this.processors = processors;
    }

  }

  /**
   * Receives address pushes for one topic and owns the metaKey settings used to build one
   * connection URL per address and metaKey.
   */
  static class TopicAddrListener implements SubscriberDataObserver {

    private static Random random      = new Random();

    final String                         topic;
    List<MetaKeyCfg>                     metaKeys     = new ArrayList<MetaKeyCfg>();

    /**
     * Replaced with a new list on each push and never changed in place, so readers copy the
     * reference into a local and iterate a list that cannot change underneath them.
     */
    volatile List<String>                   nsServers    = new ArrayList<String>();

    public TopicAddrListener(String _topic) {
      topic = _topic;

      //订阅
      SubscriberRegistration registration = new SubscriberRegistration("NETWORK.SERVICE", topic);
      Subscriber subscriber = SubscriberRegistrar.register(registration);
      subscriber.setDataObserver(this);
    }

    /**
     * Pushes for another topic are ignored, compared without case; entries that are not Strings
     * are dropped. An empty push closes every connection and leaves nsServers empty.
     */
    public void handleData(String pId, List<Object> datas)
    {
      if (!topic.equalsIgnoreCase(pId)) {
        return;
      }
      printData(datas);

      List<String> newUrls = new ArrayList<String>();
      for (Object addr : datas) {
        if (addr instanceof String) {
          newUrls.add((String) addr);
        }
      }

      //关闭消失了的服务器
      for (String oldNS : nsServers) {
        // Addresses still present keep their connections; only vanished ones are closed.
        if (newUrls.contains(oldNS)) {
          continue;
        }
        // Each metaKey has its own URL for the same address, so one close per metaKey is needed to
        // drop all connections to that server.
        synchronized (metaKeys) {
          for (MetaKeyCfg cfg : metaKeys) {
            clientMgr.closeEnsureNoReconnect("_NOTIFY", formatNsUrl(oldNS, cfg));
          }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("**********");
        sb.append("关闭已过期的NOTIFY SERVER地址对应的连接[").append(oldNS).append("].");
        log.warn(sb.toString());
      }

      // Assigned after the old connections are closed, then connections are requested for every
      // current address, new and old alike, and the metadata is sent again.
      nsServers = newUrls;
      innerCreateClients();
    }

    private void printData(List<Object> datas)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("收到推送下来的数据[").append(this.topic);
      sb.append("], 数据列表为:").append("\n");
      if (!datas.isEmpty()) {
        for (Object v : datas) {
          sb.append("  >>> ");
          sb.append(v == null ? "NULL" : v.toString()).append("\n");
        }
      } else {
        sb.append("  EMPTY \n");
      }

      log.warn(sb.toString());
    }


    /**
     * Checking for duplicates and adding happen under one lock, so two callers cannot both add the
     * same metaKey.
     */
    private void addMetaKey(String metaKey, Object metaValue, Map<Class<?>, RequestProcessor<?>> processors,
                            int connectionSum) {
      boolean add = true;
      synchronized (metaKeys) {
        for (MetaKeyCfg key : metaKeys) {
          if (key.metaKey.equals(metaKey)) {
            log.warn("TOPIC[" + topic + "]下面不能重复添加MetaKey[" + metaKey + "]!!!");
            add = false;
            break;
          }
        }
        if (add) {
          MetaKeyCfg cfg = new MetaKeyCfg(metaKey, metaValue, processors, connectionSum);
          metaKeys.add(cfg);
        } else {
          return;
        }
      }

      innerCreateClients();
    }

    /**
     * When the metaKey is absent, keyCfg stays null and the removal changes nothing; the method
     * then only logs.
     */
    private void deleteMetaKey(String metaKey) {
      StringBuilder sb = new StringBuilder();
      sb.append("删除TOPIC[").append(topic).append("]下面的MetaKey[");
      sb.append(metaKey).append("].");

      MetaKeyCfg keyCfg = null;
      synchronized (metaKeys) {
        for (MetaKeyCfg key : metaKeys) {
          if (key.metaKey.equals(metaKey)) {
            keyCfg = key;
            break;
          }
        }
        metaKeys.remove(keyCfg);
      }

      if (keyCfg == null) {
        sb.append(" 但是该MetaKey不存在.");
        log.warn(sb.toString());
        return;
      }

      List<String> servers = this.nsServers;
      if (servers.isEmpty()) {
        sb.append(" 但是没有处理该TOPIC的服务器.");
        log.warn(sb.toString());
        return;
      }

      for (String ns : servers) {
        String url = formatNsUrl(ns, keyCfg);
        clientMgr.closeEnsureNoReconnect("_NOTIFY", url);
        sb.append("关闭连接[").append(url).append("].");
      }

      log.warn(sb.toString());
    }

    /**
     * Returns null when the metaKey is unknown, no address is known, the connection fails, or the
     * thread is interrupted; on interruption the flag is set again for the caller.
     */
    private Client randomClient(String metaKey) {
      StringBuilder sb = new StringBuilder();
      sb.append("取NOTIFY SERVER连接. TOPIC[").append(this.topic).append("]下面的MetaKey[");
      sb.append(metaKey).append("].");

      MetaKeyCfg keyCfg = null;
      synchronized (metaKeys) {
        for (MetaKeyCfg key : metaKeys) {
          if (key.metaKey.equals(metaKey)) {
            keyCfg = key;
            break;
          }
        }
      }

      if (keyCfg == null) {
        sb.append(" 但是该MetaKey不存在.");
        log.warn(sb.toString());
        return null;
      }

      List<String> servers = this.nsServers;
      if (servers.isEmpty()) {
        sb.append(" 但是没有处理该TOPIC的服务器.");
        log.warn(sb.toString());
        return null;
      }

      Client client = null;
      // The index is uniform over the current list; with three addresses it is 0, 1 or 2.
      int idx = random.nextInt(servers.size());
      String url = formatNsUrl(servers.get(idx), keyCfg);
      try {
        client = clientMgr.get("_NOTIFY", url, null, keyCfg.processors);
      } catch (RemotingException e) {
        sb.append("创建连接失败：").append(url);
        log.error(sb.toString(), e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }

      return client;
    }

    /**
     * Requests a connection for every address and metaKey pair and sends that metaKey's
     * ConnectionMetadata over it one-way; a failure on one pair is logged and the loop goes on
     * with the next.
     */
    private void innerCreateClients() {
      List<String> servers = this.nsServers;

      for (String ns : servers) {
        synchronized (metaKeys) {
          for (MetaKeyCfg cfg : metaKeys) {
            String url = formatNsUrl(ns, cfg);
            try {
                Client client = clientMgr.get("_NOTIFY", url, null, cfg.processors);
                client.oneway(new ConnectionMetadata(cfg.metaKey, cfg.metaValue));
            } catch (Exception e) {
              log.error("创建连接失败：" + url, e);
            }
          }
        }
      }

    }

    //在NS地址上写入MetaKey及自定义连接数
    private static String formatNsUrl(String nsAddress, MetaKeyCfg cfg) {
      // The metaKey is written into the address as _CONNECTIONMETAKEY; with connCount 4 the
      // _CONNECTIONNUM property is also set to "4", while with 0 the address keeps whatever value
      // it already had.
      String url = ConnectionUrl.replaceProperty(nsAddress, "_CONNECTIONMETAKEY", cfg.metaKey);

      if (cfg.connCount > 0) {
        url = ConnectionUrl.replaceProperty(url, "_CONNECTIONNUM", cfg.connCount + "");
      }
      return url;
    }

  }

}
