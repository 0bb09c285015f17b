/*
 * Parses one colon-separated action spec of an admin message into a button. Field 0 is the button
 * type that picks the localized label, and field 1 is the action type, where 1 and 3 ask to log
 * the answer and 2 and 3 ask to exit. Field 2 is the cancel flag and field 3 the answer URL id.
 */
package com.lanvofen.livecharts.runtime.adminmsg;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

public final class AdminMsgActionInfo {

  private static final LanguageManager languageManager = LanguageManager.getInstance();

  private int buttonType = 0;
  private int actionType = 0;
  private boolean cancel = false;
  private String answerUrlId = null;

  /**
   * Missing trailing fields keep their defaults: "2:3" gives an accept button that logs and exits,
   * with no cancel flag and no answer URL id, while "1" gives a yes button with action 0.
   */
  public AdminMsgActionInfo(String actionString) {
    String[] temp = CommonUtils.split(actionString, ":");
    buttonType = temp.length > 0 ? CommonUtils.toInt((Object) temp[0], 0) : 0;
    actionType = temp.length > 1 ? CommonUtils.toInt((Object) temp[1], 0) : 0;
    cancel = temp.length > 2 ? CommonUtils.toBoolean(temp[2], false) : false;
    if (temp.length > 3) answerUrlId = temp[3];
  }

  public final String getButtonText() {
    switch (buttonType) {
      case +1: return languageManager.getString("common.yes");
      case -1: return languageManager.getString("common.no");
      case -2: return languageManager.getString("common.decline");
      case +2: return languageManager.getString("common.accept");
      case 10: return languageManager.getString("common.cancel");
      case  0:
      default: return languageManager.getString("common.ok");
    }
  }

  public final boolean isExitApplication() {
    return (actionType == 2 || actionType == 3);
  }

  public final boolean isSaveToLog() {
    return (actionType == 1 || actionType == 3);
  }

  public final int getButtonType() {
    return buttonType;
  }

  public final int getActionType() {
    return actionType;
  }

  public final boolean isCancel() {
    return cancel;
  }

  public final String getAnswerUrlId() {
    return answerUrlId;
  }

}
