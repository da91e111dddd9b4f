package kz.ralrirel.mobitrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed app's version, as the licence request and the update checks send and compare it.
 */
public class SystemUtils {

	private PackageInfo info(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public int getPackageVersionCode(Context context) {
		PackageInfo pi = info(context);
		return pi == null ? 0 : pi.versionCode;
	}

	public String getPackageVersionName(Context context) {
		PackageInfo pi = info(context);
		return pi == null || pi.versionName == null ? "" : pi.versionName;
	}
}
