package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Map;

import org.json.JSONObject;

public abstract class AlgorithmParameters {

	/**
	 * Hands the value of each key that both the JSON and the map hold, as a string, to that key's
	 * setter. A value that does not parse as its setter's number is rejected like a bad value.
	 */
	protected void setCustomAlgorithmParamValues(JSONObject algorithmParamsJson, Map<String, BiConsumer<AlgorithmParameters, String>> settersMap) throws MLException {
		for (Map.Entry<String, BiConsumer<AlgorithmParameters, String>> setter : settersMap.entrySet()) {
			if (algorithmParamsJson.has(setter.getKey())) {
				String value = algorithmParamsJson.get(setter.getKey()).toString();
				try {
					setter.getValue().accept(this, value);
				} catch (NumberFormatException e) {
					throw new MLException(StatusCode.BAD_REQUEST, setter.getKey() + " value is not a number: " + value, e);
				}
			}
		}
	}
}
