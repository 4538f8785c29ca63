/*
 * One shared commons-logging Log named com.taobao.remoting, used by DefaultClientManager.
 */
package com.taobao.remoting.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggerInit {

  public static final Log LOGGER = LogFactory.getLog("com.taobao.remoting");
}
