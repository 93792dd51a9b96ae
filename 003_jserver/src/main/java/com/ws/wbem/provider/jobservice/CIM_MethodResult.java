package com.ws.wbem.provider.jobservice;

/**
 * The parameters and results of the method that started a job (CIM_MethodResult, joined to the job
 * by CIM_AssociatedJobMethodResult). No provider keeps them yet: JobImplementation.getMethodResult
 * answers null.
 */
public class CIM_MethodResult {
}
