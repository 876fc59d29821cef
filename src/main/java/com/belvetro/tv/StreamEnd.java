/*
 * Turns the exception that ended a stream into a user-facing message; EOF or socket errors give a
 * fixed text, others append up to 180 characters.
 */
package com.belvetro.tv;

import java.io.EOFException;
import java.net.SocketException;

final class StreamEnd {
  static String describe(Exception ex) {
    if (ex instanceof EOFException || ex instanceof SocketException) {
      return "投屏已结束";
    }
    String message = ex.getMessage();
    if (message == null || message.trim().isEmpty()) {
      return "投屏已结束，请重新连接";
    }
    int length = Math.min(180, message.length());
    return "投屏已结束：" + message.substring(0, length);
  }
}
