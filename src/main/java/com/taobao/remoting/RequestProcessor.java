package com.taobao.remoting;

/**
 * Handles a request of one class that a server sends; a non-null return is written back.
 */
public interface RequestProcessor<T> {

  Object handleRequest(T request);
}
