/*
 * Immutable key/value result that can cross a Parcel. writeToParcel writes the key and then the
 * value, and CREATOR reads them back in that same order.
 */
package com.weldano.ssm.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Listener에 전달할 API 결과 (key, value)
 */
public class SSMResultData implements Parcelable {
	private final String key;
	private final Object value;

	public SSMResultData(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match createFromParcel. The value must be a type Parcel.writeValue accepts,
		// or writing fails.
		dest.writeString(key);
		dest.writeValue(value);
	}

	public static final Parcelable.Creator<SSMResultData> CREATOR = new Parcelable.Creator<SSMResultData>() {
		@Override
		public SSMResultData createFromParcel(Parcel in) {
			// Passing this class's loader lets readValue rebuild Parcelable values whose classes
			// live in this library.
			return new SSMResultData(in.readString(), in.readValue(SSMResultData.class.getClassLoader()));
		}

		@Override
		public SSMResultData[] newArray(int size) {
			return new SSMResultData[size];
		}
	};
}
