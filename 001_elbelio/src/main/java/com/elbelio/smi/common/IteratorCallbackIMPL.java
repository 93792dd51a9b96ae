/*
 * Feeds items into a CustomCloseableIterator, and subclasses decide in returnItem what delivering
 * one item means. returnItems filters items through an optional comparator. It handles zero or one
 * item on the caller's thread, and with two or more it queues one WorkerThread per item on a
 * TaskProcessor. It then waits until the processor reports a stop and calls done. A worker stops
 * the whole batch when returnItem returns false or throws, and a thrown exception is recorded on
 * the iterator, which is then closed.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.cache.comparator.HitachiCacheComparator;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public abstract class IteratorCallbackIMPL<E extends AbstractBaseCommonObject> implements IteratorCallback<E> {
	protected boolean mIsObjectPath = false;
	protected CustomCloseableIterator<?> mIter = null;
	protected CIMObjectPath mOP = null;
	protected String[] mPropertyList = null;
	protected ReferenceInfo mRefInfo = null;

	protected IteratorCallbackIMPL(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
			CIMObjectPath op, String[] propertyList) {
		mIter = iter;
		mIsObjectPath = isObjectPath;
		mRefInfo = refInfo;
		mOP = op;
		mPropertyList = propertyList;
	}

	/**
	 * @see com.elbelio.smi.common.IteratorCallback#done()
	 */
	public void done() {
		mIter.done();
	}

	/**
	 * @see com.elbelio.smi.common.IteratorCallback#exceptionOccurred(javax.wbem.WBEMException)
	 */
	public void exceptionOccurred(WBEMException thrown) {
		mIter.setException(thrown);
		mIter.close();
	}

	/**
	 * @param item
	 * @see com.elbelio.smi.common.IteratorCallback#returnItem(com.elbelio.smi.common.AbstractBaseCommonObject)
	 */
	public abstract boolean returnItem(E item);

	/**
	 * Convenience method for calling {@link IteratorCallback#returnItems(AbstractBaseCommonObject[], HitachiCacheComparator)}
	 * with <code>null</code> comparator.
	 * 
	 * @param items
	 * @see com.elbelio.smi.common.IteratorCallback#returnItems(com.elbelio.smi.common.AbstractBaseCommonObject[])
	 */
	public void returnItems(E[] items) {
		returnItems(items, null);
	}

	/**
	 * Processes the list of items in a threaded manner.
	 * 
	 * @param items
	 * @param comparator
	 * @see com.elbelio.smi.common.IteratorCallback#returnItems(com.elbelio.smi.common.AbstractBaseCommonObject[],
	 *      com.elbelio.smi.cache.comparator.HitachiCacheComparator)
	 */
	public void returnItems(E[] items, HitachiCacheComparator<E> comparator) {
		if (items != null) {
			if (items.length < 2) {
				if (items.length == 1) {
					E item = items[0];
					if ((null == comparator) || (true == comparator.isMatch(item))) {
						returnItem(item);
					}
				}
			} else {
				// The processor is sized to the item count and named after the requested class, or
				// "-" when there is no object path.
				TaskProcessor task =
						new TaskProcessor("Callback iterator for " + (null == mOP ? "-" : mOP.getObjectName()),
								items.length);
				for (E item : items) {
					// Once a stop is signalled, the remaining items are no longer queued.
					if (!task.shouldStop()) {
						IteratorCallbackIMPL<E>.WorkerThread worker =
								new WorkerThread(task, item, comparator, item.getClass().getSimpleName());
						task.addTask(worker);
					}
				}

				// Wait for the task to stop
				while (!task.shouldStop()) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						if (HitachiCacheMangerService.isShuttingDown()) {
							task.setStop(true);
						}
					}
				}
			}
		}
		// Also reached for null or empty input, so the iterator is always told the producer has
		// finished.
		done();
	}

	protected class WorkerThread implements Task {
		private final E mItem;
		private final TaskProcessor mTheTask;
		private final HitachiCacheComparator<E> mComparator;
		private String mThreadName;

		public WorkerThread(TaskProcessor theTask, E item, HitachiCacheComparator<E> comparator) {
			this(theTask, item, comparator, null);
		}

		public WorkerThread(TaskProcessor theTask, E item, HitachiCacheComparator<E> comparator, String threadName) {
			mItem = item;
			mTheTask = theTask;
			mComparator = comparator;
			mThreadName = threadName;
		}

		public void doTask() {
			if (null != mThreadName) {
				Thread.currentThread().setName(mThreadName);
			}
			try {
				if (false == mTheTask.shouldStop()) {
					boolean ret;

					if ((null == mComparator) || (true == mComparator.isMatch(mItem))) {
						ret = returnItem(mItem);
					} else {
						// An item the comparator rejects counts as handled, so filtering never
						// stops the batch.
						ret = true;
					}

					if (false == ret) {
						mTheTask.setStop(true);
					}
				}
			} catch (Exception e) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items",
						null, e);
				exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// Runs even after a skip or failure, so the processor still counts this task as
				// finished.
				mTheTask.taskDone();
			}
		}
	}
}
