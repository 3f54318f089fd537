package com.weldano.ssm.lib.constants;

/**
 * SSM protocol parameters
 */
public interface SSMProtocolParam {
}
