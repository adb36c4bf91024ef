package com.norvatia.ml.algo.clustering.wvcsreopen;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 50-dimensional word vectors, read once from vectors/vectors50d.txt under the resource folder:
 * one "word v1 ... v50" per line (the GloVe text format); any other line is skipped.
 */
public class Word2Vec50D {

	public static final int DIMENSION = 50;
	private static Map<String, double[]> vectors;

	/**
	 * The average vector of the text's known words, looked up lower-case, or null when none is known.
	 */
	public static double[] getVector(String text) throws IOException {
		Map<String, double[]> vectors = vectors();
		List<double[]> known = new ArrayList<double[]>();
		for (String word : text.trim().split("\\s+")) {
			double[] vector = vectors.get(word.toLowerCase());
			if (vector != null) {
				known.add(vector);
			}
		}
		return known.isEmpty() ? null : MathUtils.vectorAvg(known);
	}

	private static synchronized Map<String, double[]> vectors() throws IOException {
		if (vectors == null) {
			Map<String, double[]> loaded = new HashMap<String, double[]>();
			String path = MLFiles.getResourceDirPath() + File.separator + "vectors" + File.separator + "vectors50d.txt";
			try (BufferedReader br = new BufferedReader(new FileReader(path))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					String[] parts = line.trim().split("\\s+");
					if (parts.length == DIMENSION + 1) {
						double[] vector = new double[DIMENSION];
						for (int i = 0; i < DIMENSION; i++) {
							vector[i] = Double.parseDouble(parts[i + 1]);
						}
						loaded.put(parts[0], vector);
					}
				}
			}
			vectors = loaded;
		}
		return vectors;
	}
}
