package com.weldano.ssm.remoteprotocols;

import android.content.Intent;

/**
 * SSM remote service interface, in the forms SSMLib calls it.
 * Map values of getDeviceInfo are DeviceInfoResponse.
 */
interface SSMAIDL {
	int checkSSMValidation();
	int checkV3Validation();
	int setLoginStatus(String packageName, int loginStatus);
	Map hWControl(in Map hwTypeMap, in Map ctlTypeMap, in Map exceptionAppMap, String packageName);
	Map setHWState(in Map hwTypeMap, in Map ctlTypeMap, String packageName);
	int forceAppInstall(String apkPath);
	Map getDeviceInfo(in List<String> param);
	int sendBroadcast(in Intent intent);
	int setServerUrl(String packageName, String url);
	String getServerUrl();
	int setSsmSsaid(String ssaid);
	String getSSMSsaid();
	int requestRemoveSSM(String packageName);
	int setForceStopBlack(int type, String packageName, String startClassName);
	int isForceStopBlack(String packageName);
	int setUninstallBlackList(int type, String packageName);
	int isUninstallBlackList(String packageName);
	int requestFactoryReset(int level);
}
