// Stand-in for the config service's client, which can't be had here.
package com.taobao.config.client;

public class SubscriberRegistration {

  final String dataId;

  /** The group is not kept: the stand-in tells data apart by dataId alone. */
  public SubscriberRegistration(String group, String dataId) {
    this.dataId = dataId;
  }
}
