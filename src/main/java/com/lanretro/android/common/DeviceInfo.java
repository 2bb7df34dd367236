/*
 * Reports facts about the device: whether it looks rooted, and the Android version as a number; it
 * can also lock an Activity's rotation to its current orientation. isRooted checks the build tags
 * for test-keys, then fixed su and Superuser paths, then tries to launch su through exec, and
 * stops at the first hit. getAndroidVersion maps known SDK codes to version numbers and otherwise
 * parses the release string.
 */
package com.lanretro.android.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public final class DeviceInfo {

	private static final Logger logger = Logger.getInstance(DeviceInfo.class);

	public static boolean fileExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * extra is passed to Runtime.exec as the environment (envp), not as arguments. Returns all of
	 * stdout, and turns any launch or read failure into a RuntimeException. The process is
	 * destroyed after reading, and its exit code is never read.
	 */
	private static byte[] exec(String cmd, String... extra) {
		Runtime rt = Runtime.getRuntime();
		java.lang.Process p;
		try {
			p = rt.exec(cmd, extra);
		} catch (IOException e) {
			logger.error(e, "Error executing %s", cmd);
			throw new RuntimeException(e);
		}
		InputStream is = p.getInputStream();
		try {
			// The command reads no input: closing it lets a shell such as su end.
			p.getOutputStream().close();
			return IOUtils.toByteArray(is);
		} catch (IOException ioe) {
			logger.error(ioe, "Error reading stdout from %s", cmd);
			throw new RuntimeException(ioe);
		} finally {
			try { is.close(); }
			catch (IOException ioe) {
				logger.warning("Error closing stdout: %s", ioe.toString());
			}
			p.destroy();
		}
	}

	private static final String[] BLACKLISTED_FILES = new String[]
			{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
	
	public static boolean hasBlacklistedFile() {
		for (String file : BLACKLISTED_FILES)
			if (fileExists(file))
				return true;
		return false;
	}

	/**
	 * True whenever su can be launched and its output read; a nonzero exit still counts, because
	 * exec reports only exceptions.
	 */
	public static boolean canRunSU() {
		boolean res = true;
		try {
			exec("su");
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	public static Set<String> getBuildTags() {
		Set<String> res = new HashSet<String>();
		// With null TAGS the set is empty, so hasBlacklistedBuildTags returns false and
		// hasNonWhitelistedBuildTag returns true.
		if (Build.TAGS == null)
			return res;
		// Splits on commas without trimming: "release-keys,test-keys" gives two tags, while "a, b"
		// keeps " b" with its space.
		for (String tag : Build.TAGS.split(",")) {
			res.add(tag);
		}
		return res;
	}
	
	private static final String[] BLACKLISTED_BUILD_TAGS = new String[] {"test-keys"};
	private static final String[] WHITELISTED_BUILD_TAGS = new String[] {"release-keys"};
	
	/**
	 * True if any whitelisted tag is missing; for example, tags {test-keys} lack release-keys, so
	 * the result is true.
	 */
	public static boolean hasNonWhitelistedBuildTag() {
		Set<String> tags = getBuildTags();
		for (String tag : WHITELISTED_BUILD_TAGS) {
			if (!tags.contains(tag))
				return true;
		}
		return false;
	}
	
	public static boolean hasBlacklistedBuildTags() {
		Set<String> tags = getBuildTags();
		for (String tag : BLACKLISTED_BUILD_TAGS) {
			if (tags.contains(tag))
				return true;
		}
		return false;
	}

	public static boolean isRooted() {
		// su is launched only when the tag and file checks both found nothing.
		if (hasBlacklistedBuildTags())
			return true;
		if (hasBlacklistedFile())
			return true;
		if (canRunSU())
			return true;

		return false;
	}

	public static void lockRotation(Activity activity) {
		
		// getOrientation returns the display rotation as a Surface.ROTATION_* value.
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getOrientation();
		
		boolean phoneOrTablet = 
			activity.getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_PORTRAIT;
		
		// Picks the reverse orientation for rotation 90 or 180 in portrait, and for 180 or 270 in
		// landscape; for example, landscape at ROTATION_270 gives REVERSE_LANDSCAPE.
		if (phoneOrTablet) {
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}
	
	public static float getAndroidVersion() {
		switch (Build.VERSION.SDK_INT) {
		case Build.VERSION_CODES.BASE:
			return 1.0f;
		case Build.VERSION_CODES.BASE_1_1:
			return 1.1f;
		case Build.VERSION_CODES.CUPCAKE:
			return 1.5f;
		case Build.VERSION_CODES.DONUT:
			return 1.6f;
		case Build.VERSION_CODES.ECLAIR:
			return 2.0f;
		case Build.VERSION_CODES.ECLAIR_0_1:
			return 2.01f;
		case Build.VERSION_CODES.ECLAIR_MR1:
			return 2.1f;
		case Build.VERSION_CODES.FROYO:
			return 2.2f;
		case Build.VERSION_CODES.GINGERBREAD:
			return 2.3f;
		case Build.VERSION_CODES.GINGERBREAD_MR1:
			return 2.33f;
		case Build.VERSION_CODES.HONEYCOMB:
			return 3.0f;
		case Build.VERSION_CODES.HONEYCOMB_MR1:
			return 3.1f;
		case Build.VERSION_CODES.HONEYCOMB_MR2:
			return 3.2f;
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
			return 4.0f;
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
			return 4.03f;
		case Build.VERSION_CODES.JELLY_BEAN:
			return 4.1f;
		case Build.VERSION_CODES.JELLY_BEAN_MR1:
			return 4.2f;
		case Build.VERSION_CODES.JELLY_BEAN_MR2:
			return 4.3f;
		case Build.VERSION_CODES.KITKAT:
		case Build.VERSION_CODES.KITKAT_WATCH:
			return 4.4f;
		case Build.VERSION_CODES.LOLLIPOP:
			return 5f;
		default:
			// Takes the leading digits of RELEASE with at most one decimal part, so "5.1.1" gives
			// 5.1f; a release such as "L" with no leading digit gives -1f.
			String release = Build.VERSION.RELEASE;
			logger.warning("Unknown version code %s; trying to get version number from release version (%s)", 
				Build.VERSION.SDK_INT + "", release + "");
			Pattern regex = Pattern.compile("^[0-9]+(\\.[0-9]+)?");
			Matcher matcher = regex.matcher(release);
			boolean found = matcher.find();
			if (!found)
				return -1f;
			try { 
				return Float.parseFloat(matcher.group(0));
			} catch (Exception e) { 
				return -1f;
			}
		}
	}
}
