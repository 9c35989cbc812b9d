/*
 * Fills static fields with the app's package, version, label and a user-agent string built from OS
 * and device build values. BaseApplication runs initialize in onCreate, and until then the fields
 * hold their defaults of null or zero.
 */
package app.navigation;

import R.AppLog;
import R.AppUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Collects some app and device identifying information
 */
public abstract class DeviceInfo {
	public static String versionName;
	public static int versionCode;
	public static String userAgent;
	public static String osName;
	public static String appName;

	public static String packageName;

	public static Integer webViewVersionCode;

	public static void initialize(Context context) {
		try {
			// If the WebView package lookup fails, the field is set to null and the rest of
			// initialization still runs.
			webViewVersionCode = context.getPackageManager().getPackageInfo("com.google.android.webview", 0).versionCode;
		} catch (Exception e) {
			webViewVersionCode = null;
		}
		try {
			packageName = context.getApplicationContext().getPackageName();
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			versionCode = pkgInfo.versionCode;
			versionName = pkgInfo.versionName;
			appName = pkgInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
			osName = "Android";
			String osLabel = "Android";
			// The base OS is added only on API 23 and above, when it is non-empty and differs from
			// "Android".
			if(Build.VERSION.SDK_INT >= 23 && !TextUtils.isEmpty(Build.VERSION.BASE_OS) && !AppUtils.nullSafeEquals(osName,Build.VERSION.BASE_OS)) {
				osLabel = "Android " + Build.VERSION.BASE_OS;
			}
			// The result is the label, release, manufacturer, model and package, then versionName
			// followed by versionCode in parentheses.
			userAgent = String.format(Locale.US, "%s %s %s %s %s %s(%d)", osLabel, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL, packageName, versionName, versionCode);
			if(userAgent.contains("Google")) {
				userAgent = userAgent.replace("Google", "Ggl");
			}
		} catch (Exception ex) {
			AppLog.reportException(ex, true);
		}
	}
}
