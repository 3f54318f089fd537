package com.weldano.ssm.remoteprotocols;

parcelable DeviceInfoResponse;
