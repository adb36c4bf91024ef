/*
 * Validation checks: NON_ZERO_INTEGER accepts only values above zero, NON_ZERO_DOUBLE accepts
 * anything but zero, and hasValue accepts non-blank strings.
 */
package com.norvatia.ml.wrapper.util;

import java.util.function.Predicate;

public class Utils {

	public static final Predicate<Integer> NON_ZERO_INTEGER = value -> value > 0;
	public static final Predicate<Double> NON_ZERO_DOUBLE = value -> value != 0;

	public static boolean hasValue(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
