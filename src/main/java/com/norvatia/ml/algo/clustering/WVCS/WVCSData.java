package com.norvatia.ml.algo.clustering.WVCS;

import com.norvatia.ml.wrapper.api.Method;

import java.util.List;

/**
 * What the platform hands to a training or query call: for training the method and the data file,
 * for a query the input lines (a list the query may change).
 */
public class WVCSData {

	private final Method method;
	private final String filePath;
	private final boolean columnNameSpecified;
	private final List<String> inputList;

	public WVCSData(Method method, String filePath, boolean columnNameSpecified, List<String> inputList) {
		this.method = method;
		this.filePath = filePath;
		this.columnNameSpecified = columnNameSpecified;
		this.inputList = inputList;
	}

	public Method getMethod() {
		return method;
	}

	public String getFilePath() {
		return filePath;
	}

	public boolean getColumnNameSpecified() {
		return columnNameSpecified;
	}

	public List<String> getInputList() {
		return inputList;
	}
}
