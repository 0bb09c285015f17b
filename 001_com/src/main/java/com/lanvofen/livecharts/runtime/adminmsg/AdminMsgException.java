/*
 * Unchecked exception for admin message fetch and save failures, so callers catch it as a
 * RuntimeException.
 */
package com.lanvofen.livecharts.runtime.adminmsg;

public final class AdminMsgException extends RuntimeException {

  public AdminMsgException() {
    super();
  }

  public AdminMsgException(String msg) {
    super(msg);
  }

  public AdminMsgException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public AdminMsgException(Throwable cause) {
    super(cause);
  }

}
