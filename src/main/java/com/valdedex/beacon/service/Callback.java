package com.valdedex.beacon.service;

/**
 * Where the results of a ranged region go; this library ranges none yet.
 */
public interface Callback {
}
