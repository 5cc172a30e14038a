package com.adventnet.appmanager.db;

/**
 * Stand-in for the host's SQL dialect helper; it emits MariaDB SQL.
 */
public class DBQueryUtil {

	public static String getTopNValues(String query, int n) {
		return query + " LIMIT " + n;
	}

	/**
	 * key is given as an SQL literal, quotes included.
	 */
	public static String AES_DECRYPT(String column, String key) {
		return "AES_DECRYPT(" + column + "," + key + ")";
	}

	/**
	 * key is the plain key; the decrypted value is cast to the named SQL type.
	 */
	public static String decodeToString(String key, String column, String type) {
		String cast = "varchar".equalsIgnoreCase(type) ? "CHAR" : type;
		return "CAST(" + AES_DECRYPT(column, "'" + (key == null ? "" : key.replace("'", "''")) + "'") + " AS " + cast + ")";
	}
}
