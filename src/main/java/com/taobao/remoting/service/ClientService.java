/*
 * Contract for connections grouped by providerId and metaKey: createClients opens them with a
 * metaValue and processors, getByProviderId hands one out and may throw RemotingException, and
 * closeClients closes them.
 */
package com.taobao.remoting.service;

import com.taobao.remoting.Client;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.RequestProcessor;

import java.util.Map;

/**
 * Opens, hands out and closes the "_NOTIFY" connections of each providerId and metaKey.
 */
public interface ClientService {

  void createClients(String providerId, String metaKey, Object metaValue,
                     Map<Class<?>, RequestProcessor<?>> processors);

  /**
   * connectionSum is a per-server socket count; the tests expect it to win over a pushed
   * _CONNECTIONNUM.
   */
  void createClients(String providerId, String metaKey, Object metaValue,
                     Map<Class<?>, RequestProcessor<?>> processors, int connectionSum);

  Client getByProviderId(String providerId, String metaKey) throws RemotingException;

  void closeClients(String providerId, String metaKey);
}
