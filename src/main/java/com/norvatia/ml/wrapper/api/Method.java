/*
 * Kind of model build requested: a fresh TRAIN or an UPDATE.
 */
package com.norvatia.ml.wrapper.api;

public enum Method {
	TRAIN, UPDATE
}
