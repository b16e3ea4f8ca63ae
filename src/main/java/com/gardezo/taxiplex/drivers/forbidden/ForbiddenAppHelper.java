/*
 * Package-manager utilities for detecting and removing forbidden apps. A semicolon-separated name
 * list is reduced to its dotted tokens and compared against every installed package's label and
 * package name. The matching package names come back without duplicates, and uninstallApp hands a
 * single package to the system uninstall prompt.
 */
package com.gardezo.taxiplex.drivers.forbidden;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.containers.TitledText;
import com.gardezo.taxiplex.drivers.Flags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class ForbiddenAppHelper {
	public static void uninstallApp(Context context, String app) {
		// Builds a package: URI so that ACTION_DELETE opens the system uninstall prompt, which the
		// user must confirm.
		Uri packageURI = Uri.fromParts("package", app, null);
   		Intent uninstallIntent =
			new Intent(Intent.ACTION_DELETE, packageURI);
       	context.startActivity(uninstallIntent);
	}

	public static boolean hasForbiddenApps(Context context, String forbiddenNames) {
		ArrayList<String> forbiddenApps =
			ForbiddenAppHelper.findForbiddenApps(
				context, forbiddenNames
			);
		return forbiddenApps.size() != 0;
	}

	/**
	 * Returns null when the package is not installed, after printing the lookup failure.
	 */
	public static Drawable getAppIcon(Context context, String appName) {
		PackageManager packageManager=context.getPackageManager();
		Drawable icon = null;
		try {
			icon = packageManager.getApplicationIcon(appName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return icon;
	}

	public static String getAppLabel(Context context, PackageManager pm, String packageName){
		// A null manager is replaced by the context's own, and an unknown package yields the label
		// (unknown).
		if (pm == null){
			pm = context.getPackageManager();
		}
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo( packageName, 0);
		}
		catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		final String applicationName = (ai != null ? pm.getApplicationLabel(ai).toString() : "(unknown)");
		return applicationName;
	}

	public static ArrayList<TitledText> getInstalledApps(Context context) {
		ArrayList<TitledText> res = new ArrayList<TitledText>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (int i=0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			// Packages without a version name are skipped; each kept entry uses the label as title
			// and the package name as subtitle.
			if (p.versionName == null) {
				continue;
			}
			String appName = p.packageName;
			String label = p.applicationInfo.loadLabel(pm).toString();
			res.add(new TitledText(label, appName));
		}
		return res;
	}

	// Leave this private
	private static ArrayList<String> findForbiddenApps(
		Context context, String forbiddenNames
	) {
		HashSet<String> forbiddenPackageNames = new HashSet<String>();
		// Tokens are split on semicolons and only those containing a dot are kept, so
		// com.a.b;Foo;x.y gives com.a.b and x.y.
		StringTokenizer tokenizer = new StringTokenizer(
			forbiddenNames, ";"
		);
		ArrayList<TitledText> installedApps = new ArrayList<TitledText>();
		try {
			installedApps = ForbiddenAppHelper.getInstalledApps(context);
			while(tokenizer.hasMoreTokens()) {
				String app = tokenizer.nextToken();
				if (app.contains(".")) {
					forbiddenPackageNames.add(app);
				}
			}
		}
		catch (Exception e) {
			if (Flags.TRUE) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		return ForbiddenAppHelper.matchInstalledPackages(
			installedApps, forbiddenPackageNames
		);
	}

	public static String[] getForbiddenAppNames(
		Context context, String forbiddenNames
	) {
		ArrayList<String> foundApps = ForbiddenAppHelper.findForbiddenApps(
			context, forbiddenNames
		);
		return foundApps.toArray(new String[foundApps.size()]);
	}

	private static ArrayList<String> matchInstalledPackages(
		ArrayList<TitledText> installedApps, HashSet<String> forbiddenPackages
	) {
		ArrayList<String> matchingNames = new ArrayList<String>();
		// A forbidden name can match either the label or the package name, but the package name is
		// always what gets returned; the set conversion drops duplicates and leaves the order
		// unspecified.
		for(String forbiddenPackageName : forbiddenPackages) {
			for (TitledText app : installedApps) {
				if (app.title.equals(forbiddenPackageName)
					|| app.subtitle.equals(forbiddenPackageName)
				) {
					matchingNames.add(app.subtitle);
				}
			}
		}
		Set<String> uniqueAppNames = new HashSet<String>(matchingNames);
		return new ArrayList<String>(uniqueAppNames);
	}
}
