// Stand-in for the policy engine of the Microsoft browser JVM (com.ms.security), which no registry
// serves. Outside that JVM permissions are not asserted per call; the callers reach it only when
// JVMProperties says they run in that JVM.
package com.ms.security;

public class PolicyEngine {
    public static void assertPermission(PermissionID permission) {
    }
}
