package com.norvavo.android.conditions;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.norvavo.android.common.Tree;

/**
 * Contains information about cellular network connectivity.
 * */
public class TelephonyCondition extends Condition {

	protected Tree resultTree;
	protected TelephonyManager telephonyManager;

	public TelephonyCondition(Context context) {
		super(context);
		resultTree = new Tree();

		telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

		fetchTelephonyInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	/**
	 * Collect lots of information about current state of the network and the SIM card into a result data tree structure.
	 * */
	protected void fetchTelephonyInfo() {
		// All three steps run from the constructor, so the tree is complete once the object
		// exists.
		fetchGeneralInfo();
		fetchNetworkType();
		fetchSimCardInfo();
	}

	/**
	 * Records whether the network is roaming on another provider.
	 */
	protected void fetchGeneralInfo() {

		// roaming state
		resultTree.setValue("roaming", telephonyManager.isNetworkRoaming());
	}

	/*
	 * Figures out what cellular network technology is currently in use.
	 */
	@SuppressWarnings("unused")
	private void fetchMedium() {

		// This reads the phone type, not the network type, so only CDMA or GSM are named and
		// anything else is recorded with its number.
		int phoneType = telephonyManager.getPhoneType();
		String networkMedium = null;

		// parse phone type
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			networkMedium = "CDMA";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			networkMedium = "GSM";
			break;
		default:
			networkMedium = "unidentified (" + phoneType + ")";
		}

		// store the network medium into the info tree
		resultTree.setValue("medium", networkMedium);
	}

	/**
	 * Figures out details about the technology used in the cellular network medium.
	 * */
	private void fetchNetworkType() {

		// Types not listed below, including newer ones, are stored as "unidentified (n)" with the
		// raw constant.
		int networkType = telephonyManager.getNetworkType();
		String networkTypeAsString = null;

		// parse network type
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkTypeAsString = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkTypeAsString = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkTypeAsString = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkTypeAsString = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkTypeAsString = "EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkTypeAsString = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkTypeAsString = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkTypeAsString = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkTypeAsString = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			networkTypeAsString = "unknown";
			break;
		default:
			networkTypeAsString = "unidentified (" + networkType + ")";
		}

		resultTree.setValue("network-type", networkTypeAsString);
	}

	private void fetchSimCardInfo() {
		// The returned value is the raw TelephonyManager state constant, not the label stored
		// under sim/state.
		int simCardState = fetchSimCardState();

		// A ready SIM adds nothing extra here; fetchReadySimCardInfo is not called from this
		// class.
		if (simCardState == TelephonyManager.SIM_STATE_READY) {
		}

		// sim card country code
		resultTree.setValue("sim/country", telephonyManager.getSimCountryIso());
	}

	private int fetchSimCardState() {
		String simCardState = null;
		int simState = telephonyManager.getSimState();

		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			simCardState = "absent";
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			simCardState = "locked (network PIN required)";
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			simCardState = "locked (PIN required)";
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			simCardState = "locked (PUK required)";
			break;
		case TelephonyManager.SIM_STATE_READY:
			simCardState = "ready";
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			simCardState = "unknown";
			break;
		default:
			simCardState = "unidentified (" + simState + ")";
		}

		resultTree.setValue("sim/state", simCardState);

		return simState;
	}

	private void fetchReadySimCardInfo() {

		// sim card information
		String simCardSerial = telephonyManager.getSimSerialNumber();
		String simCardProvider = telephonyManager.getSimOperatorName() + " (" + telephonyManager.getSimOperator() + ")";

		resultTree.setValue("sim/id", simCardSerial);
		resultTree.setValue("sim/provider", simCardProvider);
	}

}
