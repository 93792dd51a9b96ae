package com.elbelio.smi.cache;

/**
 * What happened to the items a cache update callback carries.
 */
public enum CacheUpdateType {
    ADD, DELETE, MODIFY
}
