package lanvivan.common;

/** Ux API: LDEV statistics (OUT; the array returns LDEVStatisticInfoEx objects). */
public interface Robj_interface_LDEVStatisticInfo extends java.io.Serializable {
	short getSLDKC();
	short getSCU();
	short getSLDEV();
	long getReadIOStatistic();
	long getReadHitStatistic();
	long getReadTransRateStatistic();
	long getWriteIOStatistic();
	long getWriteHitStatistic();
	long getWriteTransRateStatistic();
	java.util.Date getTargetTime();
}
