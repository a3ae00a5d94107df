package com.norvavo.android.conditions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.norvavo.android.common.Tree;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.LibLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Contains general system info that is fetched using alternative methods.
 */
public class SystemCondition extends Condition {
	
	private static final String TAG = SystemCondition.class.getSimpleName();
	
	private Tree resultTree;
	
	public SystemCondition(Context context) {
		super(context);
		
		resultTree = new Tree();
		
		fetchSystemConditionInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	/**
	 * Does all the necessary system diagnostics for bugs.
	 * 
	 */
	private void fetchSystemConditionInfo() {

		// Each step writes its own keys into resultTree; environment/uuid is written last, after
		// the environment variables and properties.
		fetchDeviceData();
		fetchCpuString();
		fetchMemoryState();
		fetchStorageState();
		fetchOperatingSystemInfo();
		fetchEnvironment();

	}
	
	/**
	 * Gets a SHA-256 hash of the app's manifest as an environment identifier.
	 * Falls back to hashing a single byte if the manifest cannot be read.
	 */
	private void fetchEnvironment() {

		ApplicationInfo ai = this.getContext().getApplicationInfo();
		String sourceDir = ai.sourceDir;

		// This one-byte default is hashed when the manifest cannot be opened or read, so every
		// such failure yields the same uuid.
		byte[] sha256bytes = new byte[] { (byte) 'a' };
		
		try (JarFile jar = new JarFile(sourceDir)) {
			// The jar, and with it the entry stream, is closed at the end of this block, also on
			// an error; an IOException anywhere in this block keeps the default bytes.
			ZipEntry zip = jar.getEntry("META-INF/MANIFEST.MF");
			// An APK signed without a JAR manifest (v2 signing only) has no such entry; its
			// environment then gets the default bytes' hash too.
			if (zip == null) throw new IOException("no manifest");
			InputStream zin = jar.getInputStream(zip);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bytes = new byte[16 * 1024];

			// Reads in 16 KB chunks until read returns -1, so a manifest of any length is copied
			// in full.
			for (int n = zin.read(bytes, 0, bytes.length); n != -1; n = zin.read(bytes, 0, bytes.length)) {
				baos.write(bytes, 0, n);
			}
			baos.flush();
			sha256bytes = baos.toByteArray();

		} catch (IOException e) {
		}

		// get a SHA-256 hash of the manifest bytes
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// If SHA-256 was unavailable, messageDigest is still null here and this call throws.
		messageDigest.reset();

		sha256bytes = messageDigest.digest(sha256bytes);

		// The width is twice the digest length so leading zero nibbles are kept; a 32-byte SHA-256
		// digest always prints as 64 uppercase hex digits.
		String uuid = String.format("%0" + (sha256bytes.length * 2) + "X", new BigInteger(1, sha256bytes));

		resultTree.setValue("environment/uuid", uuid);
	}

	/**
	 * Gets device ID and device model and stores it into the result data tree
	 * structure.
	 */
	private void fetchDeviceData() {

		String deviceId = DeviceUtils.getDeviceId(getContext());

		resultTree.setValue("device/model", Build.MODEL);
		resultTree.setValue("device/id", deviceId);

	}

	/**
	 * Fetches CPU data and formats into string
	 */
	private void fetchCpuString() {

		Map<String, String> cpuData = Files.readMap(new File("/proc/cpuinfo"));

		StringBuilder result = new StringBuilder();
		// If /proc/cpuinfo has no "Processor" key, the text "null" starts the string; the later
		// fields are added only when their keys exist.
		result.append(cpuData.get("Processor"));

		if (cpuData.containsKey("Hardware"))
			result.append("; " + cpuData.get("Hardware"));

		if (cpuData.containsKey("Features"))
			result.append("; " + cpuData.get("Features"));

		if (cpuData.containsKey("BogoMIPS"))
			result.append("; " + cpuData.get("BogoMIPS") + " bogoMIPS");

		resultTree.setValue("cpu", result.toString());
	}

	/**
	 * Fetches memory state information.
	 * */
	private void fetchMemoryState() {

		ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

		activityManager.getMemoryInfo(memoryInfo);
		Map<String, String> proc = Files.readMap(new File("/proc/meminfo"));

		// These two values are the raw strings from /proc/meminfo, while available and
		// low-threshold come from ActivityManager in bytes.
		resultTree.setValue("memory/total", proc.get("MemTotal"));
		resultTree.setValue("memory/free", proc.get("MemFree"));
		resultTree.setValue("memory/available", memoryInfo.availMem);
		resultTree.setValue("memory/is-low", memoryInfo.lowMemory);
		resultTree.setValue("memory/low-threshold", memoryInfo.threshold);
		resultTree.setValue("memory/class", activityManager.getMemoryClass());

		// looked up reflectively since the method is missing on older platforms
		try {
			// A missing method or any failure while invoking it is swallowed, leaving
			// is-low-ram-device unset.
			Method method = ActivityManager.class.getMethod("isLowRamDevice", (Class[]) null);
			Boolean boolValue = (Boolean) method.invoke(activityManager, (Object[]) null);
			resultTree.setValue("is-low-ram-device", boolValue.booleanValue());
		} catch (Throwable t) {
		}
	}

	/**
	 * Gets the state of the available storage areas
	 * */
	private void fetchStorageState() {
		fetchStorageState("internal", "/data");

		// External storage is recorded only when mounted, so its keys are absent otherwise.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			fetchStorageState("external", Environment.getExternalStorageDirectory().getAbsolutePath());
		}
	}

	/**
	 * Helper function to fetch the storage state information for a specific
	 * filesystem path.
	 */
	private void fetchStorageState(String type, String path) {
		try {
			@SuppressWarnings("deprecation")
			StatFs stat = new StatFs(path);

			@SuppressWarnings("deprecation")
			long totalBytes = (long) stat.getBlockCount() * (long) stat.getBlockSize();

			@SuppressWarnings("deprecation")
			long freeBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

			resultTree.setValue("storage/" + type + "/capacity", totalBytes);
			resultTree.setValue("storage/" + type + "/free", freeBytes);
		} catch (Exception e) {
			// A failure for one path is only logged; the other storage entry and later steps still
			// run.
			LibLog.e(TAG, "statfs failed - unable to get storage information");
		}
	}

	/**
	 * Collects relevant information about the operating system.
	 * */
	private void fetchOperatingSystemInfo() {

		fetchOperatingSystemVersion();

		fetchEnvironmentVariables();

		fetchSystemProperties();

		fetchLocale();
	}
	
	/**
	 * Gets the current operating system's version.
	 */
	private void fetchOperatingSystemVersion() {
		resultTree.setValue("os/name", "Android");
		resultTree.setValue("os/version", Build.VERSION.SDK);
		resultTree.setValue("os/info", Build.VERSION.RELEASE + " (" + Build.VERSION.INCREMENTAL + ")");
	}
	
	/**
	 * Obtains all of the environment variables, then populates resultTree with them
	 */
	private void fetchEnvironmentVariables() {
		Map<String, String> environmentValues = System.getenv();
		for (Map.Entry<String, String> entry : environmentValues.entrySet()) {
			resultTree.setValue("environment/variables/" + entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Iterates through all system properties, then populates resultTree with them
	 */
	private void fetchSystemProperties() {
		Properties properties = System.getProperties();

		if (null != properties) {
			Enumeration<?> e = properties.propertyNames();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				String value = properties.getProperty(key);

				resultTree.setValue("environment/properties/" + key, value);
			}
		}
	}
	
	/**
	 * Collects locale information and populates the result tree
	 */
	private void fetchLocale() {
		String loc = Locale.getDefault().getDisplayName();

		resultTree.setValue("locale", loc);
	}
}
