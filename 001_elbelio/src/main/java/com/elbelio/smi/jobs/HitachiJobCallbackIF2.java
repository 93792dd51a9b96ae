/*
 * Adds step reporting to the job-state callback: jobStepCompleted is told which of ten numbered
 * steps finished and returns a boolean.
 */
package com.elbelio.smi.jobs;

public interface HitachiJobCallbackIF2 extends HitachiJobCallbackIF {
   public enum StepCompleted {
      AFTER_STEP_1, AFTER_STEP_2, AFTER_STEP_3, AFTER_STEP_4, AFTER_STEP_5,
      AFTER_STEP_6, AFTER_STEP_7, AFTER_STEP_8, AFTER_STEP_9, AFTER_STEP_10;
   }
   public boolean jobStepCompleted(StepCompleted completed);
}
