/*
 * Holds the configuration in static fields and hands out Preferences nodes under one root path.
 * init sets the application, version, edition and root path and drops any cached nodes; root()
 * then opens the root lazily. setUserName picks the node for this user and version.
 * performProfileMigration, called after it, fills that node from an older version when the node is
 * empty. The GUI fields are plain setters for what the host reports at login.
 */
package com.peltalor.util.config;

import com.peltalor.util.ApplicationType;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The program's configuration: which application runs, its version and edition, and the
 * preference nodes it keeps its settings in.
 * <p>
 * All nodes are user preferences under com/peltalor/&lt;application&gt;: "system" for settings
 * shared by all users of this installation, "login" for the login window, and
 * "users/&lt;name&gt;/&lt;version&gt;" for the settings of the user who logged in. Before
 * {@link #init} (an API client that never calls it) the nodes are under com/peltalor/default.
 */
public final class Config {

	public static final String DEMO_EDITION = "Demo";

	/**
	 * Null until init, and getApplication throws while it is.
	 */
	private static ApplicationType application;
	/**
	 * Used when init is never called, so a user node then lands under users/<name>/default.
	 */
	private static String version = "default";
	private static String edition;
	private static String rootPath = "com/peltalor/default";
	private static Preferences root;
	private static Preferences userNode;
	private static boolean mobileGui;
	private static int userGui;

	private Config() {
	}

	/**
	 * @param edition "Demo" runs the program in demo mode
	 */
	public static synchronized void init(ApplicationType app, String appVersion, String appEdition) {
		application = app;
		version = appVersion;
		edition = appEdition;
		// The constant's name in lower case, so each application keeps its own tree.
		rootPath = "com/peltalor/" + app.name().toLowerCase();
		// Nodes cached under the old path are dropped so the next access opens them under the new
		// one; the user node must be set again after init.
		root = null;
		userNode = null;
	}

	public static ApplicationType getApplication() {
		checkInit();
		return application;
	}

	public static boolean isDemo() {
		// A null edition, as before init, is not demo; case is ignored, so "demo" counts.
		return DEMO_EDITION.equalsIgnoreCase(edition);
	}

	public static Preferences getSystemNode() {
		return root().node("system");
	}

	public static Preferences getLoginNode() {
		return root().node("login");
	}

	/**
	 * Null until a user name is set.
	 */
	public static synchronized Preferences getUserNode() {
		return userNode;
	}

	/**
	 * Selects the node of this user's settings for the current version and reads it from the
	 * backing store.
	 */
	public static synchronized void setUserName(String userName) throws BackingStoreException {
		// Both path parts go through nodeName, so a '/' in a user name cannot reach deeper nodes.
		Preferences node = usersNode().node(nodeName(userName)).node(nodeName(version));
		// sync reads the stored content before the node is published, so the emptiness check in
		// performProfileMigration sees the saved keys.
		node.sync();
		userNode = node;
	}

	/**
	 * A user who has no settings yet for this version gets a copy of the settings of the
	 * newest other version they have (versions compared as names).
	 */
	public static synchronized void performProfileMigration() throws BackingStoreException {
		// Nothing is copied without a user node, or when the version node already has any key or
		// child, so a copy happens only once.
		if (userNode == null || userNode.keys().length > 0 || userNode.childrenNames().length > 0) {
			return;
		}
		Preferences userRoot = userNode.parent();
		String newest = null;
		for (String name : userRoot.childrenNames()) {
			// Names compare as strings, so "2.9" beats "2.10"; the current version's own node is
			// skipped.
			if (!name.equals(userNode.name()) && (newest == null || name.compareTo(newest) > 0)) {
				newest = name;
			}
		}
		if (newest != null) {
			copy(userRoot.node(newest), userNode);
			// flush writes the copy to the backing store at once.
			userNode.flush();
		}
	}

	/**
	 * Off only when the system node says so.
	 */
	public static boolean allowPermissionCheck() {
		// The default is true when the key is absent.
		return getSystemNode().getBoolean("permissionCheck", true);
	}

	/**
	 * Records whether the logged-in user works with the mobile (JTrader) GUI.
	 */
	public static void setGuiTypeProperty(boolean mobile) {
		mobileGui = mobile;
	}

	public static boolean isMobileGui() {
		return mobileGui;
	}

	/**
	 * Records the GUI id the trading host gave the logged-in user.
	 */
	public static void setUserGui(int guiId) {
		userGui = guiId;
	}

	public static int getUserGui() {
		return userGui;
	}

	private static synchronized Preferences root() {
		// The root is opened once per root path, and node creates it when it is missing.
		if (root == null) {
			root = Preferences.userRoot().node(rootPath);
		}
		return root;
	}

	private static Preferences usersNode() {
		return root().node("users");
	}

	/**
	 * Node names may not contain '/' and are at most Preferences.MAX_NAME_LENGTH long.
	 */
	private static String nodeName(String name) {
		// A null name becomes "null", "a/b" becomes "a_b", and longer names are cut to the limit.
		String s = String.valueOf(name).replace('/', '_');
		return s.length() > Preferences.MAX_NAME_LENGTH ? s.substring(0, Preferences.MAX_NAME_LENGTH) : s;
	}

	private static void copy(Preferences from, Preferences to) throws BackingStoreException {
		for (String key : from.keys()) {
			// Values are copied as strings through get, so each keeps its stored text form.
			to.put(key, from.get(key, null));
		}
		for (String child : from.childrenNames()) {
			// Recurses into each child and creates it under the target as needed.
			copy(from.node(child), to.node(child));
		}
	}

	private static void checkInit() {
		if (application == null) {
			throw new IllegalStateException("Config.init has not been called");
		}
	}
}
