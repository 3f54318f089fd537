package com.weldano.ssm.lib;

/**
 * SSMLib 상태와 SSM 결과를 받는 Listener
 * SSMLib.registerSSMListener()로 등록한다.
 */
public interface SSMLibListener {
	/**
	 * SSM 서비스 바인딩 완료 또는 바인딩 시간 초과. SSMLib.isRemote()로 구분한다.
	 */
	void onSSMConnected();

	/**
	 * SSM 설치 완료
	 */
	void onSSMInstalled();

	/**
	 * SSM 삭제 완료
	 */
	void onSSMRemoved();

	/**
	 * 재시도 후 얻은 API 결과
	 * @param key 요청한 api의 key (예: "checkSSMValidation")
	 * @param value 결과 값
	 */
	void onSSMResult(String key, Object value);
}
