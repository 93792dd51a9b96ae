package lanvivan.common;

/** Ux API: LDEV statistics with IO times (OUT). */
public interface Robj_interface_LDEVStatisticInfoEx extends Robj_interface_LDEVStatisticInfo {
	long getReadIOTimeStatistic();
	long getWriteIOTimeStatistic();
}
