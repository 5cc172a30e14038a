/*
 * Holds the path of the anomaly model data folder, built with the platform's file separator.
 */
package com.calvodex.apm.anomaly;

import java.io.File;

public final class ZLabsAnomalyConstants {

	/**
	 * Relative to the working directory; trained models sit in its output folder, one folder per
	 * model id, and fail-over backups in its backup folder.
	 */
	public static final String ML_DATA_FOLDER = "mldata" + File.separator + "models";
}
