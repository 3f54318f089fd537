package com.weldano.ssm.remoteprotocols;

/**
 * SKT SSM Library Result CODE
 *
 *
 */
public interface ResultCode {
	/**
	 * The only positive code. OK is 0, and every failure is negative.
	 */
	public static final int OK_PANDING = 1;
	public static final int OK = 0;

	/**
	 * New failure codes continue downward from -9 and must not reuse a value.
	 */
	public static final int ERROR_CONNECTION = -1; // Connection 에러
	public static final int FAILED = -2; // 처리 에러
	public static final int ERROR = -3; // 미정의 에러
	public static final int NOT_INSTALLED = -4; // Application or Plugin 미설치
	public static final int UNREGISTERED = -5;
	public static final int OLD_VERSION_INSTALLED = -6; // But need to update
														// latest version.
	public static final int NO_PERMISSION = -7;
	public static final int INACTIVE_DEVICE_ADMIN = -8;
	public static final int ERROR_PARAM = -9;

}
