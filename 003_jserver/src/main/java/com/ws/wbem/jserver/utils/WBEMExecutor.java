/*
 * Runs a batch of Boolean callables on a private daemon thread pool and calls done() on the shared
 * iterator once all of them have finished. run() is meant to be executed on an outer
 * ExecutorService: the first pass submits every callable and shuts the private pool to new work,
 * then each pass collects finished results, and while any remain it requeues itself on the outer
 * executor instead of blocking a thread. mNumberSubmitted counts tasks whose futures have not yet
 * been taken from the completion service, and mFutureList holds futures that were taken but did
 * not finish within the wait.
 */
package com.ws.wbem.jserver.utils;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.DaemonThreadFactory;
import com.ws.wbem.jserver.JServerProperties;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WBEMExecutor implements Runnable
{
   private final ExecutorService mExecuter;
   private final ExecutorService mProviderPool;
   private final ExecutorCompletionService<Boolean> mCompletionService;
   private final CloseableAddableIterator<?> mCAIterator;
   private final ArrayList<Callable<Boolean>> mCallableList;
   /**
    * Futures already taken from the completion service whose get() timed out; they are rechecked
    * before any new ones are polled.
    */
   private final LinkedList<Future<Boolean>> mFutureList;
   /**
    * Starts at the callable count and is lowered in isCompleted by the number of futures polled.
    */
   private int mNumberSubmitted;
   private final int mSeqNum;
   /**
    * Shared by all instances, so executors get sequence numbers 1, 2, 3 and so on for their thread
    * names.
    */
   private static AtomicInteger sequence = new AtomicInteger();

   /**
    * Creates an executor that runs the given callables on its own provider pool
    * and marks the iterator done once all of them have finished.
    */
   public WBEMExecutor(ExecutorService pExecuter,
                       ArrayList<Callable<Boolean>> pCallableList,CloseableAddableIterator<?> pCAIterator)
   {
      mExecuter = pExecuter;
      mCallableList = pCallableList;
      mNumberSubmitted = pCallableList.size();
      mCAIterator = pCAIterator;
      mFutureList = new LinkedList<Future<Boolean>>();
      mSeqNum = sequence.addAndGet(1);
      int numThreads;
      try
      {
         numThreads = Integer.parseInt(JServerProperties.getNumberProviderThreads());
      }
      catch (NumberFormatException nfe)
      {
         numThreads = 10;
      }
      // The pool is sized to the smaller of the batch and the configured thread count, e.g. 3
      // callables with 10 threads gives 3 and 25 callables gives 10; idle threads, core ones
      // included, exit after one second.
      mProviderPool = Executors.newFixedThreadPool((mNumberSubmitted < numThreads) ?
                                                      mNumberSubmitted :
                                                      numThreads,
                                                   new DaemonThreadFactory());
      ((ThreadPoolExecutor)mProviderPool).setKeepAliveTime(1,
                                                           TimeUnit.SECONDS);
      ((ThreadPoolExecutor)mProviderPool).allowCoreThreadTimeOut(true);
      ((ThreadPoolExecutor)mProviderPool).setCorePoolSize(((ThreadPoolExecutor)mProviderPool).getMaximumPoolSize());
      // Hands back futures in the order their tasks finish, which is the order isCompleted polls
      // them.
      mCompletionService = new ExecutorCompletionService<Boolean>(mProviderPool);
   }

   private int checkFutureList()
   {
      Future<Boolean> future;
      // Waits up to 500 ms per held future; the first one that is not ready, or whose get throws,
      // goes back to the tail and ends the scan, e.g. three held with the second unfinished leaves
      // 2.
      while (null != (future = mFutureList.poll()))
      {
         try
         {
            future.get(500,
                       TimeUnit.MILLISECONDS);
         }
         catch (TimeoutException to)
         {
            mFutureList.offer(future);
            break;
         }
         catch (Throwable t)
         {
            mFutureList.offer(future);
            break;
         }
      }
      return mFutureList.size();
   }

   /* collects finished results; returns true and closes the iterator once nothing is outstanding */
   private boolean isCompleted()
   {
      boolean ret = false;
      int removed = 0;
      try
      {
         int flistSize = checkFutureList();
         // New results are polled only once every held future has finished.
         if (0 == flistSize)
         {
            // Up to mNumberSubmitted polls of 500 ms each; a null poll means nothing finished yet
            // and is not counted.
            for (int i = 0;i < mNumberSubmitted;i++)
            {
               Future<Boolean> future = null;
               try
               {
                  future = mCompletionService.poll(500,TimeUnit.MILLISECONDS);
                  if (null != future)
                  {
                     // Counted as removed as soon as it is taken, because a timed-out get moves it
                     // into mFutureList, where it is still tracked.
                     ++removed;
                     future.get(500,TimeUnit.MILLISECONDS);
                  }
               }
               catch (InterruptedException e)
               {
                  Thread.currentThread().interrupt();
               }
               catch (ExecutionException e)
               {
                  Logger logger = Logger.getLogger("com.ws.wbem.jserver");
                  logger.log(Level.SEVERE,"Exception getting results",e);
               }
               catch (TimeoutException to)
               {
                  mFutureList.offer(future);
               }
            }
         }
      }
      catch(Throwable t)
      {
         Logger logger = Logger.getLogger("com.ws.wbem.jserver");
         logger.log(Level.SEVERE,"Unexpected exception getting results",t);
      }
      finally
      {
         // In finally so the count is kept right even after an exception, e.g. 5 submitted and 3
         // polled leaves 2, and completion needs both 0 and an empty list.
         mNumberSubmitted -= removed;
         if ((0 >= mNumberSubmitted) && (mFutureList.isEmpty()))
         {
            ret = true;
            // A true result stops run() from requeueing, so the iterator is told it is done only
            // after nothing is outstanding.
            mCAIterator.done();
         }
      }
      return ret;
   }

   @Override
   public void run()
   {
      Thread thread = Thread.currentThread();
      // Gives names such as "main:WBEMExecutor - 7", and " - idle" is added when the pass ends.
      StringBuilder tgName = new StringBuilder(thread.getThreadGroup().getName());
      tgName = tgName.append(":WBEMExecutor - ");
      tgName = tgName.append(mSeqNum);
      thread.setName(tgName.toString());
      try
      {
         // Only the first pass finds the list non-empty, since submitThreads clears it after
         // submitting.
         if (!mCallableList.isEmpty())
         {
            submitThreads();
            mProviderPool.shutdown();
         }
         boolean b = isCompleted();
         if (!b)
         {
            // Requeues this runnable so the next check runs as a separate task on the outer
            // executor.
            mExecuter.execute(this);
         }
      }
      catch (Throwable t)
      {
         Logger logger = Logger.getLogger("com.ws.wbem.jserver");
         logger.log(Level.SEVERE,"An error occurred processing call list: " + mFutureList,t);
      }
      finally
      {
         thread.setName(tgName.append(" - idle").toString());
      }
   }

   private void submitThreads()
   {
      try
      {
         for (Callable<Boolean> callable : mCallableList)
         {
            mCompletionService.submit(callable);
         }
         mCallableList.clear();
      }
      catch(Throwable t)
      {
         Logger logger = Logger.getLogger("com.ws.wbem.jserver");
         logger.log(Level.SEVERE,"Unexpected exception getting results",t);
      }
   }
}
