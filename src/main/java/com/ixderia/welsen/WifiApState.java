package com.ixderia.welsen;

/** The different states that WiFi AP can be in */
public enum WifiApState {
	/**
	 * Declaration order fixes ordinals, from DISABLING at 0 to FAILED at 4.
	 */
	WIFI_AP_STATE_DISABLING,
	WIFI_AP_STATE_DISABLED,
	WIFI_AP_STATE_ENABLING,
	WIFI_AP_STATE_ENABLED,
	WIFI_AP_STATE_FAILED
}
