/*
 * Names the lifecycle states an ad can be in, from IDLE to DESTROYED.
 */
package com.mitetix.admixerssp.domain.model;

public enum AdState {
    IDLE,
    LOADING,
    READY,
    SHOWING,
    ERROR,
    DESTROYED
}
