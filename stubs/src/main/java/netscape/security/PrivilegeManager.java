// Stand-in for the privilege manager of the Netscape browser JVM (netscape.security), which no
// registry serves. Outside that browser JVM no privileges are granted per call, so there is
// nothing to enable; the callers reach it only when JVMProperties says they run in that JVM.
package netscape.security;

public class PrivilegeManager {
    private static final PrivilegeManager INSTANCE = new PrivilegeManager();

    public static PrivilegeManager getPrivilegeManager() {
        return INSTANCE;
    }

    /**
     * Empty here; Netscape's asks the user and throws if refused.
     */
    public static void enablePrivilege(String target) {
    }
}
