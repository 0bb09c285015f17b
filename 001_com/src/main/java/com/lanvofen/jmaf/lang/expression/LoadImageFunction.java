/*
 * Implements the loadImage expression function. It takes one string path, whose dispose flag is
 * false, and returns an AWT Image for the file at that path. Any failure is rethrown through
 * PackagedException.wrap.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.Debug;
import com.lanvofen.util.JVMProperties;
import com.lanvofen.util.PackagedException;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Image;
import java.awt.Toolkit;

import netscape.security.PrivilegeManager;

/**
 * Loads the image found at the specified file path.
 */
public final class LoadImageFunction implements Function {
    
    private final Class[] argumentTypes = new Class[] {String.class};
    private final boolean[] nullableFlags = new boolean[] {false};

    public String getName() {
        return "loadImage";
    }

    public Class[] getArgumentTypes() {
        return argumentTypes;
    }

    public boolean[] getDisposeFlags() {
        return nullableFlags;
    }

    public Object invoke(Object[] params) {
        
        if (Debug.parametersChecked) {
            Debug.requireTrue(params.length == 1);
            Debug.requireTrue(params[0] instanceof String);
        }
        
        try {
            String imagePath = (String) params[0];
            
            // On the two VMs flagged in JVMProperties, file read permission is first requested
            // through that VM's own security API; other VMs skip this step.
            if (JVMProperties.isNetscapeVM) {
                PrivilegeManager prvMgr = PrivilegeManager.getPrivilegeManager();
                prvMgr.enablePrivilege("UniversalFileRead");
            } else if (JVMProperties.isMicrosoftVM) {
                PolicyEngine.assertPermission(PermissionID.FILEIO);
            }
            
            Image image = Toolkit.getDefaultToolkit().getImage(imagePath);
            // getImage loads lazily, so prepareImage starts loading now at the image's own size
            // (-1, -1) with no observer. The returned Image may still be loading.
            Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, null);
            return image;
            
        } catch (Exception e) {
            throw PackagedException.wrap(e);
        }
    }    
}
