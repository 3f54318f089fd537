/*
 * Wraps one device-info value so it can cross a Parcel. The value travels as a single string, and
 * a null value is included.
 */
package com.weldano.ssm.remoteprotocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SSMAIDL.getDeviceInfo 결과 항목의 값
 */
public class DeviceInfoResponse implements Parcelable {
	private final String value;

	public DeviceInfoResponse(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in step with createFromParcel, which reads exactly one string.
		dest.writeString(value);
	}

	public static final Parcelable.Creator<DeviceInfoResponse> CREATOR = new Parcelable.Creator<DeviceInfoResponse>() {
		@Override
		public DeviceInfoResponse createFromParcel(Parcel in) {
			return new DeviceInfoResponse(in.readString());
		}

		@Override
		public DeviceInfoResponse[] newArray(int size) {
			return new DeviceInfoResponse[size];
		}
	};
}
