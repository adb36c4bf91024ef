/*
 * Error categories for MLException; every failure shown here uses BAD_REQUEST.
 */
package com.norvatia.ml.wrapper.exception;

public enum StatusCode {
	BAD_REQUEST
}
