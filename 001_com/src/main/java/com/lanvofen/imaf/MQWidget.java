/*
 * Embeds the charting applet in a Swing component once a login has reached READY. Each instance
 * registers with ApplicationManager and shows status text in a centered label until then. On READY
 * it builds the applet's parameters from the login properties and its code and document base from
 * the working directory, swaps the label for the applet, then initializes and starts it. The
 * Properties constructors post a login that reads home plus either uid or username and password.
 * dispose tears the applet down in a fixed order, and main offers a standalone login dialog. Price
 * updates are printed to standard output.
 */
package com.lanvofen.imaf;

import com.lanvofen.imaf.widget.extintegration.ExtPriceProvider;
import com.lanvofen.imaf.widget.extintegration.ExtPriceSubscriber;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MQWidget extends JComponent implements IApplicationManagerListener, ExtPriceSubscriber {
    private static final Logger log = Logger.getLogger(MQWidget.class);
    /**
     * Null until READY creates it, and reset to null when a started applet is disposed.
     */
    private MonsoonApplet applet = null;

    /**
     * Starts as NOTLOGGED and is overwritten by every onStatusChanged call.
     */
    private IMAFStatus status = IMAFStatus.NOTLOGGED;
    private JLabel statusLabel = new JLabel("", JLabel.CENTER);
    private LCSessionProperties loginProps;
    /**
     * These three are static, so all instances share them and each READY overwrites them; the stub
     * reads them when asked, not when created.
     */
    private static String baseUrl;
    private static URL codeBase;
    private static URL documentBase;
    private Properties props = new Properties();

    public MQWidget() {
        setLayout(new BorderLayout(0, 0));
        add(statusLabel, BorderLayout.CENTER);
        // Registration happens in every constructor, so each instance gets status events until
        // dispose removes it.
        ApplicationManager.addListener(this);
    }

    public MQWidget(Properties props) {
        this(props, null);
    }

    public MQWidget(Properties props, ExtPriceProvider priceProvider) {
        this();
        // The provider goes to setExtPriceProvider, whose body here does nothing with it.
        setExtPriceProvider(priceProvider);
        this.props.putAll(props);

        // The properties are copied before the login is posted, so the deferred login sees them;
        // the constructor returns before the login runs.
        EventPoster.postRunnable(new Runnable() {
            @Override
            public final void run() {
                login();
            }
        });
    }

    public void login(String home, String username, String password) {
        ApplicationManager.login(home, username, password, false, false);
        // The status reached by the login is fed back with equal old and new values, so the label
        // or applet reflects it right away; READY at this point builds the applet.
        IMAFStatus status = ApplicationManager.getStatus();
        onStatusChanged(status, status, null);
    }

    public void login(String home, String uid) {
        // A uid login passes a null password.
        login(home, uid, null);
    }

    public void login() {
        // Without home nothing happens. A uid takes precedence over username and password, and
        // those two are used only together: home h, uid u, username x and password y gives
        // login(h, u).
        String home = props.getProperty("home", "");
        if (!CommonUtils.isEmpty((Object) home)) {
            if (props.containsKey("uid")) {
                login(home, props.getProperty("uid", ""));
            } else if (props.containsKey("username") && props.containsKey("password")) {
                login(home, props.getProperty("username", ""), props.getProperty("password", ""));
            }
        }
    }

    /**
     * A subclass may return a different applet; returning null makes onStatusChanged throw
     * IllegalArgumentException.
     */
    protected MonsoonApplet createApplet() {
        return new MonsoonApplet();
    }

    public void startApplet(final MonsoonApplet applet) {
        applet.start();
    }

    public boolean isStarted() {
        return applet != null && applet.isStarted();
    }

    public boolean isInErrorStatus() {
        return status.isErrorStatus();
    }

    public String getStatusMessage() {
        return status.getMessage();
    }

    public boolean isSafeToDispose() {
        // Disposing is allowed once the applet has started or the status is an error.
        return isStarted() || isInErrorStatus();
    }

    public static boolean isSafeToCreate() {
        IMAFStatus status = ApplicationManager.getStatus();
        // A new widget may be created only when no session is active: logged out, never logged in,
        // or any error status.
        return status == IMAFStatus.LOGGEDOUT || status == IMAFStatus.NOTLOGGED || status.isErrorStatus();
    }

    /**
     * Every status other than READY only updates the label text (the message given with it, else
     * the status's own). READY builds the applet parameters and URLs, replaces the label with the
     * applet, then calls init and start in that order.
     */
    public void onStatusChanged(IMAFStatus oldStatus, IMAFStatus newStatus, String message) {
        // The status is stored before branching, so the getters see the new value even if building
        // the applet throws.
        this.status = newStatus;

        if (newStatus == IMAFStatus.READY) {
            statusLabel.setText("");

            LCSessionProperties loginProperties = ApplicationManager.getLoginProps();
            // Only the keys under "login." are kept, and the stub answers getParameter from them.
            this.loginProps = loginProperties.getSubProperties("login.");
            // Set on every READY, so the applet always sees this parameter as true.
            this.loginProps.setBoolean("__force_release", true);

            baseUrl = "file:///" + new File(".").getAbsolutePath().replaceAll("\\\\", "/");
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            try {
                codeBase = new URL(baseUrl);
                documentBase = new URL(baseUrl + "MonsoonApplet.html");
            } catch (Exception ex) {
                log.error("", ex);
            }

            applet = createApplet();
            if (applet != null) {
                // The stub is attached before init, so init can already read its parameters and
                // bases.
                applet.setStub(new MonsoonAppletStub());
                // The status label is removed so the applet fills the center.
                removeAll();
                add(applet, BorderLayout.CENTER);
                // The applet is laid out before init and start run.
                validate();

                applet.init();
                startApplet(applet);
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            // An explicit message takes priority over the status's own text.
            statusLabel.setText(message != null ? message : newStatus.getMessage());
        }
    }

    /**
     * Teardown happens only for a started applet, in the order exit, stop, destroy, then the
     * application manager. The widget stops listening and the label is cleared in every case.
     */
    public void dispose() {
        // Only a started applet is torn down, and ApplicationManager is disposed only on this
        // path.
        if (applet != null && applet.isStarted()) {
            applet.onApplicationExit(true, false);
            applet.stop();
            applet.destroy();
            applet = null;
            ApplicationManager.dispose();
        }
        // Listener removal happens whether or not an applet was running.
        ApplicationManager.removeListener(this);
        statusLabel.setText("");
    }

    @Override
    public void setExtPriceProvider(ExtPriceProvider provider) {

    }

    @Override
    public void updatePrice(InstrumentExpiry instrument, Map values){
        System.out.print("Instrument: ");
        System.out.println(instrument != null ? instrument.toString() : "NULL");
        System.out.print("Values: ");
        if (values == null) {
            System.out.println("NULL");
            return;
        }

        for (ExtField f : (Set<ExtField>) values.keySet()) {
            System.out.print(f.fieldName() + ": " + values.get(f) + " ");
        }
        System.out.println();
    }

    /**
     * Standalone harness: a dialog with username and password fields; pressing Enter in either one
     * logs in.
     */
    public static void main(String[] args) {
        final MQWidget widget = new MQWidget();

        final JDialog dialog = new JDialog() {
            @Override
            public final void dispose() {
                super.dispose();
                widget.dispose();
                System.exit(0);
            }
        };
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel panel = new JPanel(new BorderLayout(0, 0)) {
            @Override
            public final Dimension getPreferredSize() {
                // The fixed 1200x800 preferred size is what pack sizes the dialog to.
                return new Dimension(1200, 800);
            }
        };
        dialog.setContentPane(panel);

        JPanel loginPanel = new JPanel(new GridBagLayout());
        GridBagConstraints loginCC = new GridBagConstraints();
        loginCC.fill = GridBagConstraints.HORIZONTAL;
        loginCC.ipadx = 10;

        final JTextField loginField = new JTextField(10);
        final JPasswordField passwordField = new JPasswordField(10);
        KeyAdapter keyAdapter = new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // The login form is swapped for the widget before logging in, so status text
                    // and the applet appear in the dialog; the home URL comes from the
                    // imaf.home.url system property, with a built-in fallback.
                    panel.removeAll();
                    panel.add(widget, BorderLayout.CENTER);
                    widget.login(System.getProperty("imaf.home.url", "http://qa-server.example/work/"), loginField.getText(), passwordField.getText());
                }
            }
        };

        loginField.addKeyListener(keyAdapter);
        passwordField.addKeyListener(keyAdapter);

        loginCC.gridx = 0;
        loginCC.gridy = 0;
        loginPanel.add(new JLabel("Username:"), loginCC);

        loginCC.gridx = 1;
        loginCC.gridy = 0;
        loginPanel.add(loginField, loginCC);

        // Set after the first row is placed, so only the second row gets the 10-pixel top gap.
        loginCC.insets = new Insets(10, 0, 0, 0);

        loginCC.gridx = 0;
        loginCC.gridy = 1;
        loginPanel.add(new JLabel("Password:"), loginCC);

        loginCC.gridx = 1;
        loginCC.gridy = 1;
        loginPanel.add(passwordField, loginCC);

        panel.add(loginPanel, BorderLayout.CENTER);

        dialog.pack();
        // Showing the dialog is queued on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                dialog.setVisible(true);
            }
        });
    }

    /**
     * An inner class, so it reads the enclosing widget's login properties and the shared static
     * bases.
     */
    final class MonsoonAppletStub implements AppletStub {
        private MonsoonAppletStub() {
        }

        @Override
        public final void appletResize(int width, int height) {
            // Resize requests are only logged; the size does not change.
            log.info("appletResize(" + width + "," + height + ")");
        }

        @Override
        public final AppletContext getAppletContext() {
            // The applet gets no context, so anything asking for one receives null.
            return null;
        }

        @Override
        public final URL getCodeBase() {
            return codeBase;
        }

        @Override
        public final URL getDocumentBase() {
            return documentBase;
        }

        @Override
        public final String getParameter(String name) {
            // Names are lowercased before lookup, so "UserName" reads "username"; before READY,
            // every parameter is null.
            return loginProps != null ? loginProps.getProperty(name.toLowerCase()) : null;
        }

        @Override
        public final boolean isActive() {
            // Reports the applet as active in every state.
            return true;
        }
    }
}
