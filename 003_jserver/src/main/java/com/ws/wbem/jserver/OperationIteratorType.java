package com.ws.wbem.jserver;

/**
 * What a pull returns: instances (PullInstances) or instances with their paths
 * (PullInstancesWithPath).
 */
enum OperationIteratorType {
	INSTANCE,
	INSTANCEWITHPATH
}
