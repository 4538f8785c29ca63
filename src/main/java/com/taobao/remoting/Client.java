/*
 * Sending side of a connection: oneway writes a message and returns nothing.
 */
package com.taobao.remoting;

public interface Client {

  void oneway(Object message) throws RemotingException;
}
