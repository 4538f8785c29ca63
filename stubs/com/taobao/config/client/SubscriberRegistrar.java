// Stand-in for the config service's client, which can't be had here. publish stands in for the
// config service's push.
package com.taobao.config.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriberRegistrar {

  private static final Map<String, List<Object>> published   = new HashMap<String, List<Object>>();
  private static final List<Subscriber>          subscribers = new ArrayList<Subscriber>();

  public static synchronized Subscriber register(SubscriberRegistration registration) {
    Subscriber subscriber = new Subscriber(registration.dataId);
    subscribers.add(subscriber);
    return subscriber;
  }

  /** Keeps the data and hands it to every observer of the dataId. */
  public static void publish(String dataId, List<Object> data) {
    List<Subscriber> targets;
    synchronized (SubscriberRegistrar.class) {
      published.put(dataId, data);
      targets = new ArrayList<Subscriber>(subscribers);
    }
    for (Subscriber subscriber : targets) {
      SubscriberDataObserver observer = subscriber.observer;
      if (subscriber.dataId.equals(dataId) && observer != null) {
        observer.handleData(dataId, data);
      }
    }
  }

  static synchronized List<Object> latest(String dataId) {
    return published.get(dataId);
  }
}
