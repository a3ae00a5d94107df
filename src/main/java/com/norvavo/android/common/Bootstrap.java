/*
 * Carries the permissions bitmask, an optional update record and an optional ConditionFilters
 * configuration, built from a JSON object by fromJSONObject or by one of the constructors.
 * allowsRunning and allowsLogging test single bits of the permissions value. The update getters
 * return null unless an update record exists. The class is Parcelable, so writeToParcel and
 * readFromParcel must read and write the same values in the same order.
 */
package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvavo.android.util.LibLog;
import com.norvavo.android.variant.Version;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootstrap implements Parcelable {

	private static final String TAG = Bootstrap.class.getSimpleName();

	// permissions per protocol
	public static final int FULL = Integer.parseInt("11", 2);
	/**
	 * Binary 01 is 1, which sets only FLAG_RUN, so allowsRunning is true and allowsLogging is
	 * false. FULL (binary 11, which is 3) sets both flags, and NONE (0) sets neither.
	 */
	public static final int DONT_LOG = Integer.parseInt("01", 2);
	public static final int NONE = Integer.parseInt("00", 2);

	// bitmask
	public static final int FLAG_RUN = Integer.parseInt("01", 2);
	/**
	 * FLAG_RUN is 1 and FLAG_LOG is 2; these are the only bits that allowsRunning and
	 * allowsLogging test.
	 */
	public static final int FLAG_LOG = Integer.parseInt("10", 2);

	/**
	 * The default of 0 means the no-arg constructor allows neither running nor logging.
	 */
	private int permissions = 0;
	/**
	 * Null means there is no update record; hasUpdate and all three update getters key off this
	 * field.
	 */
	private Update update = null;
	private ConditionFilters configuration;

	public static final Parcelable.Creator<Bootstrap> CREATOR = new Parcelable.Creator<Bootstrap>() {
		public Bootstrap[] newArray(int size) {
			return new Bootstrap[size];
		}

		public Bootstrap createFromParcel(Parcel in) {
			return new Bootstrap(in);
		}
	};

	public Bootstrap() {
	}

	public Bootstrap(int permissions) {
		this.permissions = permissions;
	}

	public Bootstrap(int permissions, ConditionFilters configuration) {
		this.permissions = permissions;
		this.configuration = configuration;
	}

	/**
	 * Creates an update record holding only the version; the link and the changelog stay null.
	 */
	public Bootstrap(int permissions, Version currentVersion) {
		this.permissions = permissions;
		this.update = new Update();
		this.update.current_version = currentVersion;
	}

	public Bootstrap(int permissions, Version currentVersion,
			ConditionFilters configuration) {
		this.permissions = permissions;
		this.update = new Update();
		this.update.current_version = currentVersion;
		this.configuration = configuration;
	}

	public Bootstrap(int permissions, Version currentVersion,
			String updateLink, String changeLog,
			ConditionFilters configuration) {
		this.permissions = permissions;
		this.configuration = configuration;
		this.update = new Update();
		this.update.current_version = currentVersion;
		this.update.update_link = updateLink;
		this.update.changelog = changeLog;
	}

	public Bootstrap(Parcel src) {
		readFromParcel(src);
	}

	public int getPermissions() {
		return permissions;
	}

	public boolean allowsRunning() {
		return (permissions & FLAG_RUN) != 0;
	}

	public boolean allowsLogging() {
		return (permissions & FLAG_LOG) != 0;
	}

	public boolean hasUpdate() {
		return this.update != null;
	}

	public Version getCurrentVersion() {
		return this.hasUpdate() ? this.update.current_version : null;
	}

	public String getUpdateLink() {
		return this.hasUpdate() ? this.update.update_link : null;
	}

	public String getChangeLog() {
		return this.hasUpdate() ? this.update.changelog : null;
	}

	/**
	 * Any "permissions" string other than "FULL" or "DONT_LOG" gives 0, the same as NONE. A
	 * missing "permissions" member, or an "update" member without "current_version" and its
	 * integer "number", raises a JSONException, which is printed and makes the method return null.
	 */
	public static Bootstrap fromJSONObject(final JSONObject jsonBootstrap) {
		Bootstrap bootstrap = null;
		try {
			String perms = jsonBootstrap.getString("permissions");
			int permissions = 0;
			if (perms.equals("FULL"))
				permissions = Bootstrap.FULL;
			else if (perms.equals("DONT_LOG"))
				permissions = Bootstrap.DONT_LOG;
			LibLog.v(TAG, "Permissions: "
					+ Boolean.toString((permissions & Bootstrap.FLAG_LOG) != 0)
					+ ", "
					+ Boolean.toString((permissions & Bootstrap.FLAG_RUN) != 0));
			// An absent "configuration" leaves the configuration null.
			// ConditionFilters.fromJSONObject also returns null when a required member is missing,
			// so the configuration can be null even when the object exists.
			JSONObject jsonConf = (jsonBootstrap != null) ? jsonBootstrap
					.optJSONObject("configuration") : null;
			final ConditionFilters configuration = (jsonConf != null) ? ConditionFilters
					.fromJSONObject(jsonConf) : null;
			if (jsonBootstrap.has("update")) {
				LibLog.v(TAG, "Update record found in bootstrap");
				JSONObject jsonUpdate = jsonBootstrap.getJSONObject("update");
				JSONObject jsonVersion = jsonUpdate
						.getJSONObject("current_version");
				// optString without a fallback yields an empty string when "name" is absent.
				final Version currVersion = new Version(
						jsonVersion.getInt("number"),
						jsonVersion.optString("name"));
				// The link and the changelog fall back to null, not to an empty string.
				final String updateLink = jsonUpdate.optString("link", null);
				final String changelog = jsonUpdate.optString("changelog", null);
				LibLog.v(TAG, "Update version=" + currVersion.getName()
						+ " from " + updateLink);
				bootstrap = new Bootstrap(permissions, currVersion, updateLink,
						changelog, configuration);
			} else {
				bootstrap = new Bootstrap(permissions, configuration);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bootstrap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Writes the permissions, then the presence flag and the configuration, and the update
		// fields only when an update record exists; readFromParcel mirrors this order.
		dest.writeInt(this.permissions);
		// presence flag, read back as a Boolean in readFromParcel
		dest.writeValue(this.update != null);
		// writeValue accepts a null configuration; a Parcelable value is written with its class
		// name so that readValue can recreate it.
		dest.writeValue(this.configuration);
		if (this.update != null) {
			dest.writeValue(update.current_version);
			dest.writeString(update.update_link);
			dest.writeString(update.changelog);
		}
	}

	public final void readFromParcel(final Parcel src) {
		this.permissions = src.readInt();
		// readValue needs a class loader that can find ConditionFilters and Version, so the loader
		// of this class is passed.
		boolean update = (Boolean) src.readValue(Bootstrap.class.getClassLoader());
		this.configuration = (ConditionFilters) src.readValue(Bootstrap.class.getClassLoader());
		// The update fields are read only when the flag was true, mirroring the conditional write.
		if (update) {
			this.update = new Update();
			this.update.current_version = (Version) src.readValue(Bootstrap.class.getClassLoader());
			this.update.update_link = src.readString();
			this.update.changelog = src.readString();
		}
	}

	public ConditionFilters getConfiguration() {
		return this.configuration;
	}
}
