/*
 * Holds the result text of one query; setResultString fills it, and getResultString returns it, or
 * null until it is set.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

public class QueryResult implements QueryResponse {

	private String resultString;

	public void setResultString(String resultString) {
		this.resultString = resultString;
	}

	@Override
	public String getResultString() {
		return resultString;
	}
}
