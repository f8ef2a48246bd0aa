/*
 * Empty marker interface with no members; AdSelector implements it.
 */
package com.mitetix.admixerssp.support;

public interface AdSelectionStrategy {
}
