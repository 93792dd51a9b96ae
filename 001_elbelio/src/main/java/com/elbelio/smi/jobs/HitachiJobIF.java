package com.elbelio.smi.jobs;

import com.ws.wbem.provider.jobservice.JobImplementation;

/**
 * Job implementation that can reach its owning HitachiJobService.
 */
public interface HitachiJobIF extends JobImplementation {
   /**
    * Returns the HitachiJobService instance of the Job.
    */
   HitachiJobService getHitachiJobServiceObject();
}
