/*
 * Thin static wrappers that send named events and exceptions to the Mint reporting library. Any
 * exception the library throws is dropped, so logging does not disturb the caller.
 */
package ru.lorvabex.citybus.lib.helpers;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

//---------------------------------------------------------------------------------------------------------------------
public class LorvaBexLogHelper {

	//-----------------------------------------------------------------------------------------------------------------
	public static final String EVENT_TRANSFER_CITY_CODE = "TRANSFER_CITY_CODE";
	/**
	 * Event names that LorvaBexMigrateHelper logs when it moves an old setting or repairs a table.
	 * These string values are what appear in the reports.
	 */
	public static final String EVENT_TRANSFER_TRANSPORT_CARDS = "TRANSFER_TRANSPORT_CARDS";
	public static final String EVENT_TRANSPORT_COLOR_CHANGED = "TRANSPORT_COLOR_CHANGED";
	public static final String EVENT_FIX_TRANSPORT_TABLE = "FIX_TRANSPORT_TABLE";
	public static final String EVENT_FIX_STOPPOINTGROUPS_ISSUBURB = "FIX_STOPPOINTGROUPS_ISSUBURB";
	public static final String EVENT_FIX_TRANSPORTCARDS_TRIPS = "FIX_TRANSPORTCARDS_TRIPS";
	public static final String EVENT_FIX_MYPOINTS_NOTIFICATIONTYPE = "FIX_MYPOINTS_NOTIFICATIONTYPE";

	//-----------------------------------------------------------------------------------------------------------------
	public static void i(String event) {
		// Logged at Info level, and any exception thrown while logging is dropped.
		try { Mint.logEvent(event, MintLogLevel.Info); } catch (Exception ignored) {}
	}

	//-----------------------------------------------------------------------------------------------------------------
	public static void e(Exception exception) {
		// Sends the exception itself as a report. As in i, a failure here is dropped silently.
		try { Mint.logException(exception); } catch (Exception ignored) {}
	}
}
