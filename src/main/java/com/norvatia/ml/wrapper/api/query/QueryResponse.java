/*
 * What a query hands back: one result string, which the example prints.
 */
package com.norvatia.ml.wrapper.api.query;

public interface QueryResponse {
	String getResultString();
}
