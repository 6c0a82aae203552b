/*
 * Holds one installed app's label, icon, package name, APK path and APK size; the icon is
 * transient, so serialization leaves it out.
 */
package app.backup.share;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class APKBean implements Serializable {

	public String appName;
	public transient Drawable appIcon;
	public String packageName;
	public String appPath;
	public int id;
	public float apkSizeInKB;
	public float apkSizeInMB;

	
	private static final long serialVersionUID = 1L;
    
}
