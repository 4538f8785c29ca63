package com.taobao.remoting.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URL is host:port, optionally followed by ?name=value&name=value.
 */
public class ConnectionUrl {

  public static String getProperty(String url, String name) {
    Matcher m = find(url, name);
    return m == null ? null : m.group(1);
  }

  /**
   * Replaces the value of the property, or appends the property when the URL has none.
   */
  public static String replaceProperty(String url, String name, String value) {
    Matcher m = find(url, name);
    if (m == null) {
      return url + (url.indexOf('?') < 0 ? '?' : '&') + name + "=" + value;
    }
    return url.substring(0, m.start(1)) + value + url.substring(m.end(1));
  }

  private static Matcher find(String url, String name) {
    Matcher m = Pattern.compile("[?&]" + Pattern.quote(name) + "=([^&]*)").matcher(url);
    return m.find() ? m : null;
  }
}
