/*
 * Immutable pair of a retry count and the call's arguments, kept so a request can be tried again.
 * The arguments are held untyped, exactly as given.
 */
package com.weldano.ssm.data;

/**
 * 재시도를 위해 저장된 API 요청: 시도 횟수와 호출 인자
 */
public class SSMApiData {
	private final int cntNumber;
	private final Object apiParameters;

	public SSMApiData(int cntNumber, Object apiParameters) {
		this.cntNumber = cntNumber;
		this.apiParameters = apiParameters;
	}

	public int getCntNumber() {
		return cntNumber;
	}

	public Object getApiParameters() {
		return apiParameters;
	}
}
