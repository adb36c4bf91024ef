/*
 * Immutable pair of model id and zuid; the example fills zuid with a fixed user id.
 */
package com.norvatia.ml.wrapper.api;

public class ModelKey {

	private final String modelId;
	private final String zuid;

	public ModelKey(String modelId, String zuid) {
		this.modelId = modelId;
		this.zuid = zuid;
	}

	public String getModelId() {
		return modelId;
	}

	public String getZUID() {
		return zuid;
	}
}
