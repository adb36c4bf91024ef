/*
 * Command-line entry that reads the JSON parameter file into WVCSNLPParameters. It then either
 * runs a query over the data file's lines with WVCSReOpen.runModel, or trains or updates a model
 * with WVCSReOpen.createModel, and prints what comes back.
 */
package com.norvatia.ml.algo.clustering.wvcsreopen;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Does the calling platform's part: train, update or query one model from files.
 * Usage: train|update|query <modelId> <dataFile> <paramsFile>
 */
public class WVCSReOpenExample {

	private static final String USER_ID = "example-user";

	public static void main(String[] args) throws IOException {
		// Exit code 2 marks bad arguments; the regex must match the whole first argument, so
		// "trainer" is rejected.
		if (args.length != 4 || !args[0].matches("train|update|query")) {
			System.err.println("usage: train|update|query <modelId> <dataFile> <paramsFile>");
			System.exit(2);
		}
		try {
			WVCSNLPParameters params = new WVCSNLPParameters(new JSONObject(Files.readString(Path.of(args[3]))));
			if (args[0].equals("query")) {
				// A query carries no method or file path, only the data file's lines.
				WVCSData data = new WVCSData(null, null, false, Files.readAllLines(Path.of(args[2])));
				System.out.println(WVCSReOpen.runModel(data, params, args[1]).getResultString());
			} else {
				Method method = args[0].equals("update") ? Method.UPDATE : Method.TRAIN;
				WVCSData data = new WVCSData(method, args[2], false, null);
				System.out.println(WVCSReOpen.createModel(new ModelKey(args[1], USER_ID), data, params));
			}
		} catch (MLException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
