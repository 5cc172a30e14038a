/*
 * Unchecked exception that carries an AnomalyErrorCode. Its message is the code's name followed by
 * its detail map, for example MODEL_DOES_NOT_EXISTS {RESOURCEID=90, ATTRIBUTEID=9100}.
 */
package com.calvodex.apm.anomaly;

public class AnomalyRuntimeException extends RuntimeException {

	private final AnomalyErrorCode errorCode;

	public AnomalyRuntimeException(AnomalyErrorCode errorCode) {
		this(errorCode, null);
	}

	public AnomalyRuntimeException(AnomalyErrorCode errorCode, Throwable cause) {
		super(errorCode + " " + errorCode.getAdditionalInfo(), cause);
		this.errorCode = errorCode;
	}

	public AnomalyErrorCode getErrorCode() {
		return errorCode;
	}
}
