// Stand-in for the config service's client, which can't be had here.
package com.taobao.config.client;

import java.util.List;

public interface SubscriberDataObserver {

  void handleData(String dataId, List<Object> data);
}
