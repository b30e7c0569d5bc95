package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * The id the server hands out for this device's udid.
 */
public class GarvonorDeviceId {

	@SerializedName("device_id")
	private String deviceId;

	public GarvonorDeviceId() {
	}

	public GarvonorDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
