/*
 * Two-argument callback that may throw MLException; parameter setters take this form.
 */
package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.exception.MLException;

@FunctionalInterface
public interface BiConsumer<T, U> {
	void accept(T t, U u) throws MLException;
}
