// Stand-in for the config service's client, which can't be had here.
package com.taobao.config.client;

import java.util.List;

public class Subscriber {

  final String                      dataId;
  volatile SubscriberDataObserver   observer;

  Subscriber(String dataId) {
    this.dataId = dataId;
  }

  /** Attaches the observer and hands it the latest data published for the dataId, if any. */
  public void setDataObserver(SubscriberDataObserver observer) {
    this.observer = observer;
    List<Object> data = SubscriberRegistrar.latest(dataId);
    if (data != null) {
      observer.handleData(dataId, data);
    }
  }
}
