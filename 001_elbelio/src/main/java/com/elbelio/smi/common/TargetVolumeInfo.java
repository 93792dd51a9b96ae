/*
 * Immutable holder for a target volume's serial number, DN string, status and kind; only this
 * package can create one, and toString lists all four values.
 */
package com.elbelio.smi.common;

public class TargetVolumeInfo {

    /**
     * The arguments come in the order serial, DN, status, kind, which differs from the order the
     * fields are declared in.
     */
    TargetVolumeInfo(final String pSerialNum, final String pDNString, final short pStatus, final short pKind) {
        mSerialNumber = pSerialNum;
        mDNString = pDNString;
        mStatus = pStatus;
        mKind = pKind;
    }
    /**
     * Package-private and final, so classes in this package may read these fields directly instead
     * of through the getters.
     */
    final String mDNString;
    final short mStatus;
    final short mKind;
    private final String mSerialNumber;

    /**
     * @return the dNString
     */
    public String getDNString() {
        return this.mDNString;
    }

    /**
     * @return the kind
     */
    public short getKind() {
        return this.mKind;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return this.mSerialNumber;
    }

    /**
     * @return the status
     */
    public short getStatus() {
        return this.mStatus;
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TargetVolumeInfo [mSerialNumber=");
		builder.append(mSerialNumber);
		builder.append(", mDNString=");
		builder.append(mDNString);
		builder.append(", mStatus=");
		builder.append(mStatus);
		builder.append(", mKind=");
		builder.append(mKind);
		builder.append("]");
		return builder.toString();
	}
}
