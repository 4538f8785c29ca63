/*
 * Checked exception for failed connects, sends or lookups, with optional cause.
 */
package com.taobao.remoting;

public class RemotingException extends Exception {

  public RemotingException(String message) {
    super(message);
  }

  public RemotingException(String message, Throwable cause) {
    super(message, cause);
  }
}
