/*
 * Maps raw drive status codes to an operational status number, a description and a health value.
 * getStatus(int) scans the constants in declaration order and returns the first whose code
 * matches. Codes not listed return UNKNOWN; for example 6 gives DRIVECOPYING, while 5 gives
 * UNKNOWN.
 */
package com.elbelio.smi.common;

public enum DiskDriveStatus {
	
	NORMAL(0,2,"OK",5),
	FAILED(1,6,"Error",25),
	BLOCKED(2,11,"In Service",20),
	WARNING(3,5,"Predictive Failure",15),
	CORRECTION(4,3,"Degraded(Correction Copying)",5),
	DRIVECOPYING(6,3,"Degraded(Drive Copying)",5),
	SPARING(8,3,"Degraded(Dynamic Sparing)",5),
	BACKING(10,3,"Degraded(Copy Backing)",5),
	FREE(12,2,"OK",5),
	RESERVED(13,2,"OK",5),
	INCOMPLETE(14,4,"Stressed(Copy incomplete)",5),
	UNKNOWN(-1,0,"UNKNOWN",0);
	
	public static DiskDriveStatus getStatus(int statusVal) {
		
		DiskDriveStatus ret = DiskDriveStatus.UNKNOWN;
		
		for (DiskDriveStatus iter: DiskDriveStatus.values()) {
			if (statusVal == iter.getStatus()) {
				ret = iter;
				break;
			}				
		}
		
		return ret;
	}
	
	public final int getStatus(){
		return status;
	}
	
	public final int getOpStatus(){
		return opStatus;
	}
	
	public final String getStatusDescr(){
		return statusDescr;
	}
	
	public final int getHealth(){
		return health;
	}

	int status;
	int opStatus;
	String statusDescr;
	int health;
	
	/**
	 * Arguments are, in order: raw code, operational status, description and health.
	 */
	DiskDriveStatus(int status, int opStatus, String statusDescr, int health){
		this.status = status;
		this.opStatus = opStatus;
		this.statusDescr = statusDescr;
		this.health = health;
	}
}
