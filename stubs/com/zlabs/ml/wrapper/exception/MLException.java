package com.zlabs.ml.wrapper.exception;

/**
 * Replacement for the ML library (not served): any failure of training, querying or file work.
 */
public class MLException extends Exception {

	public MLException(String message) {
		super(message);
	}

	public MLException(String message, Throwable cause) {
		super(message, cause);
	}
}
