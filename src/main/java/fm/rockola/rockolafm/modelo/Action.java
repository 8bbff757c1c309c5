/*
 * Holds one queued unit of work as a mutable record: a type code, URL, parameters, priority,
 * notification text, retry count and station id. The constructor fills these fields and setters
 * change them. The static codes give the values the int fields are meant to take, and Constants
 * repeats most of them alongside result codes.
 */
package fm.rockola.rockolafm.modelo;

import fm.rockola.rockolafm.modelo.Enums.NetworkStatus;

public class Action {

	/**
	 * Type codes for actionType; 7 appears only here, since Constants stops at 6.
	 */
	public static int ACTION_TYPE_SERVER_REQUEST				= 1;
	public static int ACTION_TYPE_SONG_DOWNLOAD					= 2;
	public static int ACTION_TYPE_COVER_DOWNLOAD				= 3;
	public static int ACTION_TYPE_AUDIOSENSE_DOWNLOAD			= 4;
	public static int ACTION_TYPE_LAUNCH_NOTIFICATION			= 5;
	public static int ACTION_TYPE_STATION_IMAGE_DOWNLOAD		= 6;
	public static int ACTION_TYPE_CACHED_STATION_IMAGE_DOWNLOAD = 7;
	
	/**
	 * Stored as enum values, while actionPrecondition is an int; Constants gives the same statuses
	 * as ordinals (WiFi 2, WWAN 1), so comparing one of these with the field needs ordinal().
	 */
	public static NetworkStatus ACTION_PRECONDITION_WIFI	= NetworkStatus.ReachableViaWiFi;
	public static NetworkStatus ACTION_PRECONDITION_3G		= NetworkStatus.ReachableViaWWAN;
	/**
	 * Set to 10, above every NetworkStatus ordinal (0 to 2), so it cannot collide with a network
	 * precondition.
	 */
	public static int ACTION_PRECONDITION_BY_CONFIGURATION	= 10;
	
	public static int ACTION_PRIORITY_1	= 1;
	public static int ACTION_PRIORITY_2	= 2;
	public static int ACTION_PRIORITY_3	= 3;
	public static int ACTION_PRIORITY_4	= 4;
	public static int ACTION_PRIORITY_5	= 5;
	
	
	int actionId;
	int actionPrecondition;
	/**
	 * The constructor does not set this, so it stays 0, the value of ACTION_SUCCESS in Constants,
	 * until setActionStatus runs.
	 */
	int actionStatus;
	int actionType;
	String actionUrl;
	String actionParams;
	int actionPriority;
	String actionNotification;
	/**
	 * Number of tries, taken as given; nothing here bounds or increments it.
	 */
	int actionTries;
	int actionStationId;
	
	/**
	 * aActionCondition lands in actionPrecondition; every field but actionStatus is set here.
	 */
	public Action(int aActionId,int aActionCondition,int aActionType,String aActionUrl,String aActionParams,int aActionPriority,String aActionNotification, int aActionTries, int aActionStationId){
		actionId		   = aActionId;
		actionPrecondition = aActionCondition;
		actionType		   = aActionType;
		actionUrl		   = aActionUrl;
		actionParams	   = aActionParams;
		actionPriority	   = aActionPriority;
		actionNotification = aActionNotification;
		actionTries		   = aActionTries;
		actionStationId	   = aActionStationId;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public int getActionPrecondition() {
		return actionPrecondition;
	}

	public void setActionPrecondition(int actionPrecondition) {
		this.actionPrecondition = actionPrecondition;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public String getActionParams() {
		return actionParams;
	}

	public void setActionParams(String actionParams) {
		this.actionParams = actionParams;
	}

	public int getActionPriority() {
		return actionPriority;
	}

	public void setActionPriority(int actionPriority) {
		this.actionPriority = actionPriority;
	}

	public String getActionNotification() {
		return actionNotification;
	}

	public void setActionNotification(String actionNotification) {
		this.actionNotification = actionNotification;
	}

	public int getActionTries() {
		return actionTries;
	}

	public void setActionTries(int actionTries) {
		this.actionTries = actionTries;
	}

	public int getActionStationId() {
		return actionStationId;
	}

	public void setActionStationId(int actionStationId) {
		this.actionStationId = actionStationId;
	}

	public int getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(int actionStatus) {
		this.actionStatus = actionStatus;
	}
}
