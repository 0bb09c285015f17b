/*
 * Function named getImage that takes one String and loads an image from it as a URL. invoke first
 * requests network and file permissions for the JVM kinds that JVMProperties flags. It then has
 * the default Toolkit create the image and start preparing it at natural size (-1, -1) with no
 * observer, so the Image is returned before loading necessarily finishes. A malformed URL or a
 * refused permission leaves through PackagedException.wrap, and the String argument is never
 * disposed.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.util.Debug;
import com.lanvofen.util.JVMProperties;
import com.lanvofen.util.PackagedException;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import netscape.security.PrivilegeManager;

public final class GetImageFunction implements Function
{
	// Private data.
	private final Class[] argumentTypes =
					{
					String.class
					};
        private final boolean[] disposeFlags =
					{
					false
					};
	
	public final String getName ()
	{
		return "getImage";
	}
	
	public final Class[] getArgumentTypes ()
	{
		return argumentTypes;
	}
        
        public final boolean[] getDisposeFlags ()
        {
        return disposeFlags;
        }
	
	public final Object invoke (Object params[])
	{
		if (Debug.parametersChecked)
			{
			Debug.requireTrue (params.length == 1);
			Debug.requireTrue (params[0] instanceof String);
			}
		try {
			if (JVMProperties.isNetscape)
				{
				PrivilegeManager.getPrivilegeManager ();
				PrivilegeManager.enablePrivilege 
					("UniversalConnect");
				}
			else if (JVMProperties.isMicrosoft)
				{
				PolicyEngine.assertPermission (PermissionID.NETIO);
				PolicyEngine.assertPermission (PermissionID.FILEIO);
				}
			Image image = Toolkit.getDefaultToolkit().getImage (new URL 
						((String) params[0]));
			Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, null);
			return image;
		} catch (Exception e) {
			throw PackagedException.wrap (e);
		}
	}
}
