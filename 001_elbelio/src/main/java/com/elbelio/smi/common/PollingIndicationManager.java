package com.elbelio.smi.common;

import com.ws.wbem.jserver.DaemonThreadFactory;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Owns one polling worker per CIM class path and the fixed pool of five daemon threads that runs
 * them. Each running worker occupies a thread, so a sixth waits in the executor queue.
 */
public class PollingIndicationManager
{
	public enum Operation
	{
		InstCreation, InstDeletion, InstModification;
	}

	protected final static Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
	private final static int NUM_THREADS = 5;
	private static PollingIndicationManager singleton = null;

	private final ExecutorService mExecutor;
	private final ProviderHandle mHandle;
	private final Hashtable<CIMObjectPath, IndicationPollingWorker> mWorkerTable;

	/**
	 * Fails until getInstance(ProviderHandle) has been called once. The first handle is kept and
	 * any later one is ignored.
	 */
	public static synchronized PollingIndicationManager getInstance() throws WBEMException
	{
		if (null == singleton)
		{
			// the instance has not been created yet with a provider handle
			throw new WBEMException("PollingIndicationManager null");
		}
		return singleton;
	}

	public static synchronized PollingIndicationManager getInstance(ProviderHandle pHandle)
	{
		if (null == singleton)
		{
			singleton = new PollingIndicationManager(pHandle);
		}
		return singleton;
	}

	private PollingIndicationManager(ProviderHandle pHandle)
	{
		mHandle = pHandle;
		mWorkerTable = new Hashtable<CIMObjectPath, IndicationPollingWorker>();
		mExecutor = Executors.newFixedThreadPool(NUM_THREADS, new DaemonThreadFactory());
	}

	/**
	 * Activates or deactivates a worker for the given classname. Setting activate to true will create, add indication
	 * type (if not already added) and start a indication listener for the given classname if one does not already
	 * exist. If activate is false, then the indation type is looked for and removed. If no other listeners are
	 * listening for this classname and type, then the IndicationWorker is stopped.
	 * 
	 * @param opClass
	 * @param operation
	 * @param activate
	 */
	public void activate(CIMObjectPath opClass, final Operation operation, final boolean activate)
	{
		// Host, port, namespace and class are copied but keys are dropped, so every instance path
		// of one class maps to the same worker. updateEvent must build the key the same way.
		CIMObjectPath op = new CIMObjectPath(opClass.getScheme(), opClass.getHost(), opClass.getPort(), opClass
				.getNamespace(), opClass.getObjectName(), null);
		synchronized (mWorkerTable)
		{
			IndicationPollingWorker worker = mWorkerTable.get(op);
			if (activate)
			{
				if (null == worker)
				{
					// no worker thread for this, create new worker
					worker = new IndicationPollingWorker(mHandle, op);
					mExecutor.execute(worker);
					// Registered under the table lock, so a concurrent activate for the same class
					// cannot start a second worker.
					mWorkerTable.put(op, worker);
				}
				worker.setIndicationType(operation, true);
			}
			else
			{
				// de-activate, try to find it and then set Active indicator to false
				if (null != worker)
				{
					worker.setIndicationType(operation, false);

					if (!worker.isListening())
					{
						// nothing listening for this type and op. Shutdown the thread
						worker.stop();
						// wait releases the table lock while the worker winds down and rechecks
						// every second. An interrupt is logged and the loop keeps waiting until
						// the worker reports it is no longer running.
						while (null != worker && worker.isRunning())
						{
							try
							{
								mWorkerTable.wait(1000);
							}
							catch (InterruptedException e)
							{
								mLogger.log(Level.INFO, "Wait was interrupted, ignoring", e);
							}
						}
						mWorkerTable.remove(op);
						worker = null;
					}
				}
				else
				{
					// activate is false and no worker thread exists, log it
					StringBuilder sb = new StringBuilder();
					sb.append("Trying to deactivate listening for subscriptions for \"");
					sb.append(op);
					sb.append(" but there are no ");
					sb.append("active subscriptions");
					mLogger.severe(sb.toString());
				}
			}
		}
	}

	public void updateEvent(CIMObjectPath op)
	{
		IndicationPollingWorker worker = mWorkerTable.get(new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), op.getObjectName(), null));
		if (null != worker)
		{
			worker.updateEvent();
		}
	}
}
