package com.norvatia.ml.wrapper.util;

import java.util.List;

public class MathUtils {

	/**
	 * The component-wise mean of vectors of one length.
	 */
	public static double[] vectorAvg(List<double[]> vectors) {
		double[] avg = new double[vectors.get(0).length];
		for (double[] vector : vectors) {
			for (int i = 0; i < avg.length; i++) {
				avg[i] += vector[i] / vectors.size();
			}
		}
		return avg;
	}
}
