package com.mitetix.admixerssp.support;

/**
 * Declares no members, so implementing it adds no obligations.
 */
public interface ConfigCallback {
}
