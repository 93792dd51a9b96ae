package com.elbelio.smi.common;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * <p>
 * The <code>IndicationPollingWorker</code> simply runs in a thread, and based on the class it is handed on
 * construction, it will poll for CIMInstances. Instances that differ from those of the previous poll are wrapped in a
 * CIMInstance of one of three types:
 * 
 * <ul>
 * <li>InstCreation</li>
 * <li>InstDeletion</li>
 * <li>InstModification.</li>
 * </ul>
 * 
 * This is a simplistic implementation, but it should provide all of the functionality needed for metadata supporting
 * these subclasses (i.e. the rest is up to the handler to filter out).
 */
public class IndicationPollingWorker extends IndicationHelper implements Runnable {
	/**
	 * Milliseconds between comparison polls, slept as six 5000 ms steps.
	 */
	private static final int WAIT_TIME = 30000;
	protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
	/**
	 * Holds the instances from the previous poll, keyed by object path. Every read and update of
	 * it happens while holding its own lock.
	 */
	Hashtable<CIMObjectPath, CIMInstance> mHashPreviousInstances;
	boolean mIsRunning;
	boolean mKeepRunning;
	boolean mHaveBaseline;
	boolean mSkipWait = false;
	CIMObjectPath mOpClassname;
	boolean mIsListenCreation = false;
	boolean mIsListenDeletion = false;
	boolean mIsListenModification = false;

	/**
	 * Constructor takes the provider handle (for delivering the events when they occur) and an indication class to
	 * monitor.
	 * 
	 * @param pHandle
	 *            is the provider handle on which the enumerateInstances take place and from which event messages are
	 *            delivered.
	 * @param classname
	 *            currently only supports one class as the indication-of-interest.
	 */
	public IndicationPollingWorker(ProviderHandle pHandle, CIMObjectPath classname) {
		super(pHandle);

		mHashPreviousInstances = new Hashtable<CIMObjectPath, CIMInstance>();
		mOpClassname = classname;
		mHaveBaseline = false;
	}

	public boolean isListenCreation() {
		return mIsListenCreation;
	}

	public boolean isListenDeletion() {
		return mIsListenDeletion;
	}

	public boolean isListening() {
		return mIsListenCreation || mIsListenDeletion || mIsListenModification;
	}

	public boolean isListenModification() {
		return mIsListenModification;
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	/**
	 * This is the polling thread. On the first iteration, a starting-point is taken and the instances of the class
	 * under care are registered. On subsequent iterations, new instances are registered and any found created are sent
	 * via deliverEvent to the ProviderHandle. Deleted instances are removed from the registered list, and their
	 * deletion cases sent with deliverEvent. Modified instances are sent to deliverEvent taken from the update
	 * comparison. Additional state is not tracked.
	 */
	public void run() {
		Thread.currentThread().setName(mOpClassname.getObjectName() + " indication poller");

		mKeepRunning = true;
		mIsRunning = true;

		while (mKeepRunning) {
			CloseableIterator<CIMInstance> newInstances = null;
			// Reset at the start of each iteration, so one updateEvent shortens at most one wait.
			mSkipWait = false;

			try {
				// When this throws, the exception is logged and the loop enumerates again at once,
				// since the wait is only inside the comparison branch.
				newInstances = mHandle.enumerateInstances(mOpClassname, null);

				// The first successful enumeration is only recorded. There is no wait after it, so
				// the first comparison poll follows immediately.
				if (false == mHaveBaseline) {
					mHaveBaseline = true;

					// Lock the table for update
					synchronized (mHashPreviousInstances) {
						while (newInstances.hasNext()) {
							CIMInstance instance = (CIMInstance) newInstances.next();
							CIMObjectPath op = instance.getObjectPath();

							// No events are delivered for the baseline.
							mHashPreviousInstances.put(op, instance);
						}
					}
				} else if (true == mKeepRunning) {
					Set<CIMObjectPath> foundInstances = new HashSet<CIMObjectPath>();
					// These keys are copied before any creation is added, so instances created in
					// this poll are never checked as deleted.
					ArrayList<CIMObjectPath> oldPrevKeys = new ArrayList<CIMObjectPath>();
					List<CIMInstance> listIndications = new ArrayList<CIMInstance>();

					// Lock the table for comparison and update
					synchronized (mHashPreviousInstances) {
						// Remember the keys known before this poll.
						Enumeration<CIMObjectPath> enumPrevKeys = mHashPreviousInstances.keys();
						while (enumPrevKeys.hasMoreElements()) {
							oldPrevKeys.add(enumPrevKeys.nextElement());
						}

						// Go through and find any modifications / creations
						while (newInstances.hasNext()) {
							CIMInstance instNew = (CIMInstance) newInstances.next();
							CIMObjectPath opNew = instNew.getObjectPath();
							CIMInstance instPrev = mHashPreviousInstances.get(opNew);

							if (null != instPrev) {
								foundInstances.add(opNew);

								// Instance equality decides whether a modification is reported.
								if (mIsListenModification && !instPrev.equals(instNew))
									listIndications.add(createInstModificationInstance(instNew, instPrev));
								mHashPreviousInstances.put(opNew, instNew);
							} else {
								mHashPreviousInstances.put(opNew, instNew);

								if (mIsListenCreation) listIndications.add(createInstCreationInstance(instNew));
							}
						}

						// Find the deleted objects.
						for (CIMObjectPath opPrev : oldPrevKeys) {
							if (!foundInstances.contains(opPrev)) {
								CIMInstance instPrev = mHashPreviousInstances.remove(opPrev);

								if (mIsListenDeletion) listIndications.add(createInstDeletionInstance(instPrev));
							}
						}
					}

					// Now deliver the events
					if (true == mKeepRunning) {
						// Delivery happens outside the table lock, so a slow deliverEvent does not
						// hold the lock.
						for (CIMInstance indication : listIndications) {
							mHandle.deliverEvent(indication, null);
						}
					}

					// Sleep in 5 second intervals, just to make sure we can exit responsively
					for (int i = 0; i < WAIT_TIME / 5000 && mKeepRunning && !mSkipWait; i++) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {}
					}
				}
			} catch (WBEMException e) {
				mLogger.log(Level.SEVERE, "Caught exception trying to enumerate instances of: " + mOpClassname, e);
			} finally {
				if (null != newInstances) newInstances.close();
			}
		}

		// This is cleared only after the loop exits, so it stays true through the final iteration.
		mIsRunning = false;
	}

	/**
	 * Sets whether events of the given kind are listened for.
	 * 
	 * @param operation
	 *            is the kind of event whose listening state is set.
	 * @param listen
	 *            is a boolean value determining if such events are listened for on this class.
	 */
	public void setIndicationType(PollingIndicationManager.Operation operation, boolean listen) {
		switch (operation) {
			case InstCreation:
				mIsListenCreation = listen;
				break;
			case InstDeletion:
				mIsListenDeletion = listen;
				break;
			case InstModification:
				mIsListenModification = listen;
				break;
		}
	}

	/**
	 * Signals that the polling loop should end; a running wait ends at the next 5 second interval.
	 */
	public void stop() {
		mKeepRunning = false;
	}

	/**
	 * Signals that the thread should interrupt its wait-state and take one iteration of the polling and comparison
	 * process before sleeping again
	 */
	public void updateEvent() {
		mSkipWait = true;
	}

}
