package com.taobao.remoting.impl;

import java.io.Serializable;

/**
 * Sent one way on every socket of a connection, so the server knows its metaKey and metaValue.
 */
public class ConnectionMetadata implements Serializable {

  private final String metaKey;
  private final Object metaValue;

  public ConnectionMetadata(String metaKey, Object metaValue) {
    this.metaKey = metaKey;
    this.metaValue = metaValue;
  }

  public String getMetaKey() {
    return metaKey;
  }

  public Object getMetaValue() {
    return metaValue;
  }
}
