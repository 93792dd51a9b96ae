package stubs.array;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataInternalUtility;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the storage array, the device behind the RMI server's native side (its JNI libraries
 * SanDataAccessor / NativeMAINFunctions). One model of one array per process, loaded from a seed file
 * (the shipped stubs/array/seed.json, or a file the RMI server settings name) and kept in memory:
 * storage info, licences, roles, users, emulations, CUs, pools, parity groups, LDEVs, snapshot pairs, drive
 * boxes with their drives, Fibre Channel ports with host groups, iSCSI ports with their targets and initiators,
 * FCoE ports, LUSE volumes, channel adapters, processor blades, controller status, and the counters of the
 * configuration-version tree, which every change raises. KeyValueFunctions answers the native key-value
 * functions from it; UxFunctions, the array's Ux RMI API, reads and changes the same model while holding
 * its monitor.
 */
public class SimulatedArray
{
	public static final String SEED = "stubs/array/seed.json";

	/** ErrorInfo codes and message ids the array answers. */
	public static final int INVALID_ACCOUNT = 3000;
	public static final int NOT_FOUND = 1;
	public static final int IN_USE = 2;
	public static final int INVALID = 3;
	/** Bytes of the MB in which the array reports drive capacity. */
	public static final long MB = 1000 * 1000;

	private static SimulatedArray array;

	private final SanData model;
	private final Map<String,int[]> versions = new HashMap<String,int[]>();

	private SimulatedArray(SanData model)
	{
		this.model = model;
	}

	/** Loads the process's array from seed, or from the shipped seed when seed is null. */
	public static synchronized SimulatedArray load(File seed) throws SanDataException
	{
		if ( seed != null ) {
			array = new SimulatedArray(SanDataUtility.readDataFromJSON(seed));
			return array;
		}
		try ( InputStream is = SimulatedArray.class.getClassLoader().getResourceAsStream(SEED) ) {
			array = new SimulatedArray(SanDataUtility.readDataFromJSON(is, SEED));
		} catch ( java.io.IOException e ) {
			throw new SanDataException("cannot read " + SEED, e);
		}
		return array;
	}

	/** The process's array, loaded from the shipped seed on first use. */
	public static synchronized SimulatedArray getArray() throws SanDataException
	{
		return array != null ? array : load(null);
	}

	/** The model; readers and writers synchronize on it. */
	public SanData getModel()
	{
		return model;
	}

	/** {nVer, nSummaryVer} of the configuration-version tree node at path, e.g. "POOL/0/5" (see UxRemote.getConfVersion). */
	public int[] version(String path)
	{
		return versions.computeIfAbsent(path, p -> new int[2]);
	}

	/** A change of what the node at path stands for: raises its nVer and the nSummaryVer of its ancestors. */
	public void bump(String path)
	{
		version(path)[0]++;
		for ( int i = path.lastIndexOf('/'); i > 0; i = path.lastIndexOf('/', i - 1) ) version(path.substring(0, i))[1]++;
	}

	/** A change of LDEVs (BASIC/0), which changes the free space of their parity groups (BASIC/1). */
	public void ldevsChanged()
	{
		bump("BASIC/0");
		bump("BASIC/1");
	}

	/** Runs one native key-value function; the response always gets ErrorInfo. */
	public short invoke(String function, SanData generalParameter, SanRequest request, SanResponse response)
		throws SanDataException
	{
		synchronized ( model ) {
			int code = new KeyValueFunctions(this).invoke(function, request, response);
			if ( response.getObj("ErrorInfo") == null ) errorInfo(response, code);
			return (short)(code == 0 ? 0 : -1);
		}
	}

	public SanList list(String name) throws SanDataException
	{
		SanList list = model.getList(name);
		return list != null ? list : model.newList(name);
	}

	/** The entry of list whose member equals value (ids compare by content: int[] or number). */
	public static SanObject find(SanList list, String member, Object value)
	{
		if ( list == null ) return null;
		for ( SanObject obj : list ) if ( sameId(obj.getMember(member), value) ) return obj;
		return null;
	}

	public static boolean sameId(Object a, Object b)
	{
		return a != null && b != null && idString(a).equals(idString(b));
	}

	private static String idString(Object id)
	{
		return id instanceof int[] ? Arrays.toString((int[])id) : String.valueOf(id);
	}

	/** Copies the named members of src (deep) into dst. */
	public static void copy(SanObject dst, SanObject src, String... names) throws SanDataException
	{
		for ( String name : names )
			if ( src.getMember(name) != null )
				dst.putMember(name, SanDataInternalUtility.deepCopy((Serializable)src.getMember(name)));
	}

	/** Writes ErrorInfo{ErrorCode, MessageId} for code into obj and returns code. */
	public static int errorInfo(SanObject obj, int code) throws SanDataException
	{
		SanObject errorInfo = obj.newObj("ErrorInfo");
		errorInfo.putInt("ErrorCode", code);
		errorInfo.putIntArray("MessageId", messageId(code));
		return code;
	}

	public static int[] messageId(int code)
	{
		return code == 0 ? new int[]{0, 0} : code == INVALID_ACCOUNT ? new int[]{20020, 107095} : new int[]{90000, code};
	}
}
