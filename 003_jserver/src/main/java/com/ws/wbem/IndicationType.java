package com.ws.wbem;

/**
 * The life-cycle indications of an instance (CIM_InstCreation, CIM_InstModification,
 * CIM_InstDeletion).
 */
public enum IndicationType {
	InstanceCreation,
	InstanceModification,
	InstanceDeletion
}
