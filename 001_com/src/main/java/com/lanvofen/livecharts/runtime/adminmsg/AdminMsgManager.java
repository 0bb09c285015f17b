/*
 * Polls a web server for administrator messages, shows blocking ones as modal dialogs one after
 * another, keeps non-blocking ones in a pending map behind a status label and frame, and posts
 * user answers back. The shared timer drives onTimerTick, then isTimeToCheck, then checkMessages,
 * which spawns a worker thread to build the request, fetch and filter the XML, and hand display
 * work to the Swing event thread. The checking flag stays set from checkMessages until the worker
 * or the dialog loop finishes, so no second check starts while dialogs are open. The worker thread
 * and the event thread both use pendingMessages.
 */
package com.lanvofen.livecharts.runtime.adminmsg;

import com.lanvofen.jmaf.util.BuildInformation;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.web.XmlNode;
import com.lanvofen.util.web.XmlParser;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class AdminMsgManager implements SynchronizedTimerListener {

  private static final LanguageManager languageManager = LanguageManager.getInstance();

  private static AdminMsgManager instance = null;

  public static synchronized AdminMsgManager getInstance() {
    if (instance == null) {
      instance = new AdminMsgManager();
    }
    return instance;
  }

  /**
   * Removes the listener and clears the singleton, so a later getInstance builds a new manager
   * that registers with the timer again.
   */
  public static void shutdown() {
    if (instance != null) {
      SynchronizedTimer.DEFAULT.removeListener(instance);
      instance = null;
    }
  }

  /**
   * Starting at -1 makes the first isTimeToCheck call return true, because the elapsed time is
   * then huge.
   */
  private long lastCheckTime = -1;
  /**
   * Set in checkMessages and cleared on every exit path of the worker thread, or after the
   * blocking dialog loop ends on the event thread.
   */
  boolean checking = false;
  private LCLabel msgLabel = null;

  /**
   * Integer keys in a TreeMap keep pending messages in ascending id order; this class only adds
   * entries and never removes them.
   */
  Map/*[Integer, AdminMsgBean]*/ pendingMessages = new TreeMap();

  private AdminMsgManager() {
    final SynchronizedTimer timer = SynchronizedTimer.DEFAULT;
    // Ticks arrive every 60000 ms, but a tick starts a check only when isTimeToCheck agrees.
    timer.addListener(this, 60000);
  }

  /**
   * A trailing slash is added when missing, so a server value of "srv" gives
   * "srv/adminmsg?action=getmsg&username=...". User name and password are URL-encoded; the cobrand
   * id is appended unencoded.
   */
  private static String buildUrl(final String action) {
    LiveChartState lcState = LiveChartState.getInstance();
    String webServer = lcState.getParameter("PARAM_WEB_SERVER");
    if (!webServer.endsWith("/")) webServer += "/";
    String userName = lcState.getParameter("PARAM_USERNAME");
    String password = lcState.getParameter("PARAM_PASSWORD");
    return webServer + "adminmsg?action=" + action
      + "&username=" + CommonUtils.urlEncode(userName)
      + "&password=" + CommonUtils.urlEncode(password)
      + "&cbid=" + LiveChartState.getInstance().getParameter("PARAM_COBRAND_ID");
  }

  /**
   * Returns the parsed root element, or null when the response content is not a stream. Parser,
   * SAX and I/O failures are rethrown as AdminMsgException, which callers catch as
   * RuntimeException.
   */
  private static XmlNode fetchXml(final String urlStr) {
    try {
      // The query, which carries the credentials, goes out as the POST body.
      int q = urlStr.indexOf('?');
      // Every caller passes output of buildUrl, which always contains "?action=", so q is positive
      // here.
      URLConnection conn = new URL(urlStr.substring(0, q)).openConnection();
      conn.setDoOutput(true);
      OutputStream out = conn.getOutputStream();
      // The query was already URL-encoded by buildUrl, so ISO-8859-1 bytes carry it unchanged.
      out.write(urlStr.substring(q + 1).getBytes("ISO-8859-1"));
      out.close();
      Object urlContent = conn.getContent();
      if (urlContent instanceof InputStream) {
        InputStream resp = (InputStream) urlContent;
        XmlNode root = XmlParser.parse(new InputSource(resp));
        resp.close();
        return root;
      }
      else return null;
    } catch (final ParserConfigurationException pce) {
      throw new AdminMsgException("Cannot configure XML parser!", pce);
    } catch (final SAXException se) {
      throw new AdminMsgException("Error in parsing web server's response!", se);
    } catch (final IOException ioe) {
      throw new AdminMsgException("Error occured in communication with web server!", ioe);
    }
  }

  /**
   * lastCheckTime is stamped before the thread starts, so ticks within the next 60 s are skipped
   * even when the fetch later fails. If starting the check throws, the flag is cleared so the next
   * tick can try again.
   */
  public final void checkMessages(final boolean startup) {
    if (!checking) {
      checking = true;
      try {
        lastCheckTime = System.currentTimeMillis();
        startCheck(startup);
      } catch (Exception e) {
        Debug.logUnwrapped(e);
        checking = false;
      }
    }
  }

  /**
   * Strictly greater than 60000 ms: a check at t permits the next one at t+60001.
   */
  public final boolean isTimeToCheck() {
    long timeDiff = System.currentTimeMillis() - lastCheckTime;
    if (timeDiff > 60000) return true;
    return false;
  }

  /**
   * Network and parsing work runs on a new thread; only thread creation happens under the
   * manager's lock.
   */
  private synchronized void startCheck(final boolean startup) {
    new Thread(
      new Runnable() {

        public final void run() {
          try {
          // msgids lists the ids already pending, for example "3,7", alongside the startup flag.
          final String url = buildUrl("getmsg") + "&startup=" + startup + "&msgids=" + CommonUtils.urlEncode(getMessageIds());
          final XmlNode root = fetchXml(url);
          if (root == null) {
            checking = false;
            return;
          }
          List/*<Object>*/ children = root.getElementList();
          if (children != null) {
            Collection/*[AdminMsgBean]*/ blockingBeans = new ArrayList();
            boolean shouldReloadNonBlockingMsgs = false;

            BuildInformation buildInformation = LiveChartState.getInstance().getLcPadContainer().getBuildInformation();
            // With no build information the product version is null, and the filter below then
            // lets every message through.
            String productVersion = buildInformation != null ? buildInformation.getProductVersion() : null;

            Object child;
            for (final Iterator iter = children.iterator(); iter.hasNext();) {
              if ((child = iter.next()) instanceof XmlNode) {
                final XmlNode msgNode = (XmlNode) child;
                if (!"msg".equals(msgNode.getName())) continue;
                // a message is shown when it names no client version or names this one
                String clientVersion = msgNode.getAttribute("client");
                // For example, client "2.1" with product "2.0" is skipped, while an empty client
                // attribute is always shown.
                if (!CommonUtils.isEmpty((Object) clientVersion)
                    && !CommonUtils.isEmpty((Object) productVersion)
                    && !clientVersion.equals(productVersion)) continue;

                String messageId = msgNode.getAttribute("id");
                String messageType = msgNode.getAttribute("type");
                String actions = msgNode.getAttribute("actions");
                // Missing attributes fall back to blocking, a 500 by 350 size, and no log entry.
                boolean blocking = CommonUtils.toBoolean(msgNode.getAttribute("blocking"), true);
                int width = CommonUtils.toInt((Object) msgNode.getAttribute("width"), 500);
                int height = CommonUtils.toInt((Object) msgNode.getAttribute("height"), 350);
                boolean hasEntry = CommonUtils.toBoolean(msgNode.getAttribute("logentry"), false);
                String messageTitle = msgNode.getAttribute("title");
                String messageBody = msgNode.getText();
                // The ${web-server} placeholder in the body is replaced with the configured web
                // server parameter.
                messageBody = CommonUtils.replaceAll(messageBody, "${web-server}", LiveChartState.getInstance().getParameter("PARAM_WEB_SERVER"));
                final AdminMsgBean messageBean = new AdminMsgBean(
                  messageId, messageType, actions, blocking,
                  width, height, hasEntry, messageTitle, messageBody
                );

                // Blocking messages are shown every time the server sends them. A non-blocking one
                // is stored only if its id is not already pending, so a repeated message does not
                // reload the frame.
                if (blocking) {
                  blockingBeans.add(messageBean);
                } else {
                  // A non-numeric id throws NumberFormatException, which the outer handler logs
                  // before clearing checking.
                  Integer messageIdInt = new Integer(messageId);
                  if (!pendingMessages.containsKey(messageIdInt)) {
                    pendingMessages.put(messageIdInt, messageBean);
                    shouldReloadNonBlockingMsgs = true;
                  }
                }
              }
            }

            // A final copy is needed for the anonymous Runnable; the label is refreshed even when
            // nothing was added.
            final boolean addedAny = shouldReloadNonBlockingMsgs;
            SwingUtilities.invokeLater(
              new Runnable() {
                public final void run() {
                  if (addedAny) NonblockingAdminMsgFrame.reload();
                  refreshMsgLabel();
                }
              }
            );

            // The dialog loop is posted separately and clears checking itself, so the flag stays
            // set while dialogs are up.
            if (blockingBeans.size() > 0) {
              SwingUtilities.invokeLater(
                new Runnable() {
                  public final void run() {
                    final Collection/*[AdminMsgBean]*/ blockingBeansTmp = blockingBeans;
                    AdminMsgBean bean;
                    for (final Iterator iter = blockingBeansTmp.iterator(); iter.hasNext();) {
                      final AdminMsgDialog dialog = new AdminMsgDialog(bean = (AdminMsgBean) iter.next());
                      // showModal returns only after the user closes the dialog, so dialogs appear
                      // strictly in server order.
                      final AdminMsgActionInfo actionInfo = dialog.showModal();
                      if (actionInfo.isSaveToLog()) {
                        try {
                          // When exiting, sync is true, so the answer is sent on this thread
                          // before the exit command runs. A failed save is logged and does not
                          // stop the loop.
                          saveAnswer(bean, actionInfo.getButtonType(), actionInfo.getAnswerUrlId(),
                                     actionInfo.isExitApplication());
                        } catch (final RuntimeException ame) {
                          Debug.logUnwrapped(ame);
                        }
                      }
                      if (actionInfo.isExitApplication()) {
                        final LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
                        final Command exitCmd = lcPadContainer.getCommand(ActionInfo.GENERAL_APPEXIT);
                        if (exitCmd != null) {
                          // Turns off the close confirmation so the exit command does not prompt
                          // the user.
                          if (lcPadContainer instanceof MonsoonApplet) ((MonsoonApplet)lcPadContainer).setAskOnClose(false); 
                          exitCmd.execute();
                          // Remaining blocking messages are not shown after exit. If no exit
                          // command exists, the loop moves on to the next message.
                          break;
                        }
                      }
                    }

                    checking = false;
                  }
                }
              );
            } else checking = false;
          } else checking = false;
          } catch (final RuntimeException e) {
            Debug.logUnwrapped(e);
            checking = false;
          }
        }

      }
    ).start();
  }

  /**
   * Keys 3 and 7 build "3,7," and trimming at the last comma gives "3,7". An empty map has no
   * comma, so lastIndexOf gives -1 and "" is returned.
   */
  final synchronized String getMessageIds() {
    StringBuilder buf = new StringBuilder();
    for (final Iterator iter = pendingMessages.keySet().iterator(); iter.hasNext();) {
      buf.append(iter.next()).append(',');
    }
    String idsStr = buf.toString();
    int lastCommaIndex = idsStr.lastIndexOf(',');
    if (lastCommaIndex > 0) {
      return idsStr.substring(0, lastCommaIndex);
    } else return "";
  }

  /**
   * Without sync the request runs on its own thread, and exceptions it throws are not caught here.
   */
  final void saveAnswer(final AdminMsgBean bean, final int answer, String answerUrlId, boolean sync) {
    final String urlStr =
      buildUrl("save") + "&msgid=" + bean.getId() + "&answer=" + answer + "&answerurlid=" + answerUrlId;
    if (!sync) {
      new Thread(
        new Runnable() {
          public final void run() {
            sendAnswerRequest(urlStr);
          }
        }
      ).start();
    } else sendAnswerRequest(urlStr);
  }

  private void sendAnswerRequest(final String urlStr) {
    final XmlNode root = fetchXml(urlStr);
    // The server reports failure with a root element named "error", whose text goes into the
    // exception message.
    if ("error".equals(root.getName())) {
      throw new AdminMsgException("Error saving admin message answer to database log: " + root.getText());
    }
  }

  public final void acknowledgeMessage(final AdminMsgBean bean) {
    // Acknowledgement reports answer 0 with an empty answer URL id, sent asynchronously.
    saveAnswer(bean, 0, "", false);
  }

  public final void dismissMessage(final AdminMsgBean bean) {
    // answer code reported for a dismissed message
    saveAnswer(bean, -100000, "", false);
  }

  public final void onTimerTick() {
    final boolean toCheck = isTimeToCheck();
    if (toCheck) {
      checkMessages(false);
    }
  }

  /**
   * Counts pending messages whose isRead flag is false.
   */
  private int getUnreadNonblockingMsgCount() {
    int counter = 0;
    for (final Iterator iter = pendingMessages.values().iterator(); iter.hasNext();) {
      if (!((AdminMsgBean) iter.next()).isRead()) counter++;
    }
    return counter;
  }

  /**
   * Does nothing until getMsgLabel has created the label. It hides the label when nothing is
   * pending, and otherwise picks the icon and tooltip by whether any message is unread.
   */
  public final void refreshMsgLabel() {
    if (msgLabel != null) {
      final int msgCount = pendingMessages.size();
      if (msgCount > 0) {
        final int unreadMsgCount = getUnreadNonblockingMsgCount();
        if (unreadMsgCount > 0) {
          msgLabel.setStateIcon(ResourceManager.unreadMsgsIcon);
          msgLabel.setToolTipText(
            languageManager.format3("comp.adminmsg.therexunreadmsgs", Integer.valueOf(unreadMsgCount))
          );
        } else {
          msgLabel.setStateIcon(ResourceManager.noUnreadMsgsIcon);
          msgLabel.setToolTipText(languageManager.getString("comp.adminmsg.therenounreadmsgs"));
        }
        msgLabel.setVisible(true);
      } else msgLabel.setVisible(false);
    }
  }

  /**
   * The label is created once and lazily; a left click opens the non-blocking message frame, and
   * every call refreshes its state.
   */
  public final JLabel getMsgLabel() {
    if (msgLabel == null) {
      msgLabel = new LCLabel(" ");
      msgLabel.setCursor(GuiUtil.handCursor);
      msgLabel.addMouseListener(
        new MouseAdapter() {
          @Override
          public final void mouseClicked(final MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) NonblockingAdminMsgFrame.showFrame();
          }
        }
      );
    }

    refreshMsgLabel();

    return msgLabel;
  }

  /**
   * Fills the array from the end while iterating in ascending key order, so ids 3, 7 and 9 come
   * out as [9, 7, 3], newest id first.
   */
  public final AdminMsgBean[] getUnblockingMessages() {
    final AdminMsgBean[] allMsgs = new AdminMsgBean[pendingMessages.size()];
    int counter = allMsgs.length;
    for (final Iterator iter = pendingMessages.values().iterator(); iter.hasNext();) {
      allMsgs[--counter] = (AdminMsgBean) iter.next();
    }
    return allMsgs;
  }

}
