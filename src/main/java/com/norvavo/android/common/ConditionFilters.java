/*
 * Holds logging rules: whether to log on an emulator or under a debugger, a minimum log level, and
 * a set of enabled Filter categories. Instances come from JSON (fromJSONObject), from seven
 * booleans, or from getDefault. Each of these routes sends a Tree to init, which turns the Tree's
 * true entries into Filter values. filterMessage uses the emulator flag and the level to decide
 * whether a message passes. The object is Parcelable and stores the filter set as a list of enum
 * names.
 */
package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvavo.android.Applause;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Protocol;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionFilters implements Parcelable {

	// JSON values
	private static final String DEFAULT_LOG_LEVEL = "INFO";
	/**
	 * This value and DEFAULT_LOG_LEVEL are used only by getDefault.
	 */
	private static final boolean DEFAULT_LOG_EMULATOR = false;
	private static final String DEFAULT_CONDITION_FILTER = "default_condition_filter.json";
	/**
	 * Stays true until init or readFromParcel sets it, so filterMessage on a no-arg instance does
	 * not drop messages because of an emulator or a debugger.
	 */
	private boolean log_emulator = true;
	/**
	 * Null turns off the minimum-level check in filterMessage.
	 */
	private String log_level = null;
	/**
	 * Stays null for a no-arg instance and when init receives a null Tree.
	 */
	private Set<Filter> condition_filter;
	public static final String TAG = ConditionFilters.class.getSimpleName();

	/**
	 * Each constant carries its JSON key; for Network the key is "networking", not the constant's
	 * name.
	 */
	public enum Filter {
		Screen("screen"), Power("power"), Location("location"), Network(
				"networking"), Telephony("telephony"), System("system"), Custom(
				"custom");

		private String jsonKey;

		public String getKey() {
			return jsonKey;
		}

		Filter(String jsonKey) {
			this.jsonKey = jsonKey;
		}

		/**
		 * Searches the constants one by one; an unknown key returns null, while a null key throws.
		 */
		public static Filter fromKey(String jsonKey) {
			if (jsonKey == null)
				throw new IllegalArgumentException(
						"No key for condition filter provided.");
			for (Filter f : Filter.values()) {
				if (f.getKey().equals(jsonKey))
					return f;
			}
			return null;
		}
	}

	public static final Parcelable.Creator<ConditionFilters> CREATOR = new Parcelable.Creator<ConditionFilters>() {
		public ConditionFilters[] newArray(int size) {
			return new ConditionFilters[size];
		}

		public ConditionFilters createFromParcel(Parcel in) {
			return new ConditionFilters(in);
		}
	};

	public ConditionFilters() {
	}

	public ConditionFilters(Parcel src) {
		readFromParcel(src);
	}

	public ConditionFilters(final boolean logEmulator, final String logLevel,
			final Tree conditionFilter) {
		this.init(logEmulator, logLevel, conditionFilter);
	}

	/**
	 * Builds a Tree with the seven JSON keys, so each true argument adds the matching Filter
	 * through init.
	 */
	public ConditionFilters(final boolean logEmulator, final String logLevel,
			final boolean screen, final boolean power, final boolean location,
			final boolean networking, final boolean telephony,
			final boolean system, final boolean custom) {
		Tree conditionFilter = new Tree();
		conditionFilter.setValue("screen", screen);
		conditionFilter.setValue("power", power);
		conditionFilter.setValue("location", location);
		conditionFilter.setValue("networking", networking);
		conditionFilter.setValue("telephony", telephony);
		conditionFilter.setValue("system", system);
		conditionFilter.setValue("custom", custom);

		this.init(logEmulator, logLevel, conditionFilter);
	}

	public boolean canLogOnEmulatorOrDebugger() {
		return this.log_emulator;
	}

	public String getMinLogLevel() {
		return this.log_level;
	}

	public Set<Filter> getConditionFilter() {
		return this.condition_filter;
	}

	/**
	 * All three members are required; if one is missing or has the wrong type, the JSONException
	 * is swallowed and the method returns null.
	 */
	public static ConditionFilters fromJSONObject(
			final JSONObject jsonConf) {

		ConditionFilters filters = null;
		try {
			// configuration must have these members
			boolean logEmulator = jsonConf.getBoolean("log_emulator");
			String logLevel = jsonConf.getString("logging_level");
			Tree condFilter = Tree.fromJSONObject(jsonConf
					.getJSONObject("condition_filter"));

			LibLog.v(TAG, "Conf: emulator=" + Boolean.toString(logEmulator)
					+ ", level=" + logLevel);
			LibLog.v(TAG, "Conf: condition_filter=" + condFilter);
			filters = new ConditionFilters(logEmulator, logLevel, condFilter);
		} catch (JSONException e) {
			// we simply won't be able to process this bootstrap
		}

		return filters;
	}

	/**
	 * Copies the flag and the level unchanged; a null Tree leaves condition_filter untouched.
	 */
	private void init(final boolean logEmulator, final String logLevel,
			final Tree conditionFilter) {
		this.log_emulator = logEmulator;
		this.log_level = logLevel;

		// Extract condition filter members and map them to enum values
		if (conditionFilter != null) {
			// The LinkedHashSet keeps the order in which the flattened entries are visited. For
			// example, {"screen":true,"power":false,"foo":true} yields {Screen}: the false value
			// and the unknown key are skipped.
			this.condition_filter = new LinkedHashSet<Filter>();
			Map<String, Object> cf = conditionFilter.toFlat();
			for (Map.Entry<String, Object> e : cf.entrySet()) {
				final Filter f = Filter.fromKey(e.getKey());
				if (f == null) {
					LibLog
							.i(TAG, "Invalid key '" + e.getKey()
									+ "' found in condition filter");
					continue;
				}
				Object val = e.getValue();
				// Non-Boolean values are ignored, the same as false.
				if (val instanceof Boolean) {
					if ((Boolean) val) {
						this.condition_filter.add(f);
					}
				}
			}
		}
	}

	/**
	 * Enables Screen, Location and Network, with minimum level "INFO" and emulator logging off.
	 */
	public static ConditionFilters getDefault() {
		// Define condition_filter in code instead of reading it from a file
		Tree conditionFilter = new Tree();
		conditionFilter.setValue("screen", true);
		conditionFilter.setValue("power", false);
		conditionFilter.setValue("location", true);
		conditionFilter.setValue("networking", true);
		conditionFilter.setValue("telephony", false);
		conditionFilter.setValue("system", false);
		conditionFilter.setValue("custom", false);

		return new ConditionFilters(DEFAULT_LOG_EMULATOR, DEFAULT_LOG_LEVEL,
				conditionFilter);
	}

	/**
	 * Compares positions in Protocol.MC.LEVELS: a level whose index is equal to or lower than
	 * ref's index counts as at least ref. For example, level at index 1 and ref at index 2 gives
	 * true. An unknown name in either argument throws, and a name listed twice takes its last
	 * index.
	 */
	public static boolean isLevelAtLeast(final String level,
			final String ref) {
		int levelNo = -1;
		int refNo = -1;

		for (int i = 0; i < Protocol.MC.LEVELS.length; i++) {
			if (Protocol.MC.LEVELS[i].equals(level))
				levelNo = i;
			if (Protocol.MC.LEVELS[i].equals(ref))
				refNo = i;
		}

		if ((levelNo < 0) || (refNo < 0))
			throw new IllegalArgumentException("Invalid logging level.");

		return (levelNo <= refNo);
	}

	/**
	 * Applies the Filters to the message data.
	 * 
	 * @param group
	 * @param data
	 * @return null if the Filters prohibit logging this message, otherwise
	 *         returns passed parameter value data
	 */
	public Tree filterMessage(final String group, final Tree data) {
		if (data == null)
			throw new IllegalArgumentException("Message data shall not be null.");

		// Group "ISSUE" is exempt from the emulator and debugger drop; every other group is
		// dropped when log_emulator is false and the client reports an emulator or a debugger.
		boolean dontLogDueToEmuOrDebug = !this.log_emulator
				&& Applause.getClient().isOnEmulatorOrDebugged();
		if (dontLogDueToEmuOrDebug && !group.equals("ISSUE")) {
			LibLog
					.v(TAG,
							"Message dropped -- running on emulator or with debugger.");
			return null;
		}

		// Check min level
		if ((this.log_level != null) && group.equals("LOG")) {
			final String level = (String) data.getValue("level");
			if ((level != null) && !isLevelAtLeast(level, this.log_level)) {
				LibLog
						.v(TAG, "Log dropped -- too low level (" + level
								+ " vs " + this.log_level + ")");
				return null;
			}
		}

		// condition_filter entries are not applied here
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The order is: flag as a boxed value, then the level, then the filter names;
		// readFromParcel reads them in the same order.
		dest.writeValue(this.log_emulator);
		dest.writeString(this.log_level);
		// the set is written as a list of enum names
		List<String> filters = new ArrayList<String>();
		for (Filter f : this.condition_filter) {
			filters.add(f.toString());
		}
		dest.writeStringList(filters);
	}

	public final void readFromParcel(final Parcel src) {
		// A null class loader is enough for a boxed Boolean.
		this.log_emulator = (Boolean) src.readValue(null);
		this.log_level = src.readString();
		// the set is read back from a list of enum names
		List<String> filters = new ArrayList<String>();
		src.readStringList(filters);
		Set<Filter> filterSet = new LinkedHashSet<Filter>();
		for (String f : filters) {
			// valueOf expects constant names such as "Network", not JSON keys, which matches the
			// toString output written by writeToParcel.
			filterSet.add(Filter.valueOf(f));
		}
		this.condition_filter = filterSet;
	}
}
