/*
 * Exercises AnomalyAPIImpl end to end against the database and the model folder on disk. hostRows
 * creates the attribute, raw data and conf monitor rows once. clean runs after each test and
 * removes every mapper row, raw value, event and repeated action the tests leave. dropHostRows
 * removes the shared rows, the tables and the empty model folders at the end. Each test uses its
 * own resource id, so tests do not see each other's rows, and the helpers run SQL on a pooled
 * connection and read the first column of the first row.
 */
package com.calvodex.apm.anomaly;

import static org.junit.Assert.*;

import com.adventnet.appmanager.db.AMConnectionPool;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The anomaly configuration, threshold and backup through AnomalyAPIImpl against the test database. Resources 90-99, attributes 9100
 * (type 0, plain raw table), 9101 (type 1), 9102 (conf monitor RESPONSETIME), 9103 (type 6, conf
 * monitor prefix tables, expression *2).
 */
public class AnomalyAPIImplTest {

	private static final AnomalyAPIImpl API = AnomalyAPIImpl.getInstance();
	private static final Path OUTPUT = Paths.get(ZLabsAnomalyConstants.ML_DATA_FOLDER, "output");
	/**
	 * Twelve values around 50, from 41 to 60. A model trained on them treats 50 as normal, while
	 * 10 and 500 are anomalies in the tests below.
	 */
	private static final long[] NORMAL = {52, 47, 55, 41, 58, 49, 53, 44, 60, 50, 46, 57};
	/**
	 * Raw tables emptied after each test: T_RAWDATA serves attribute 9100, and T_CONF_1 and
	 * T_CONF_OLD are the conf monitor's prefix tables.
	 */
	private static final String[] TABLES = {"T_RAWDATA", "T_CONF_1", "T_CONF_OLD"};

	@BeforeClass
	public static void hostRows() throws Exception {
		// day is 24 hours in milliseconds, used for the validity ranges of the prefix tables.
		long now = System.currentTimeMillis(), day = 86400000L;
		sql("REPLACE INTO AM_ATTRIBUTES VALUES (9100,0,'Response Time','ms','RT','','T_SERVER'),(9101,1,'Health','','H','','T_SERVER'),(9102,0,'Response Time','ms','RT','','T_CONF'),(9103,6,'Depth','','D','','T_CONF')");
		sql("REPLACE INTO AM_ATTRIBUTES_EXT VALUES (9100,'T_RAWDATA','RESOURCEID','VAL','CTIME',NULL,'-1',''),(9102,'AM_ManagedObjectData','RESOURCEID','RESPONSETIME','COLLECTIONTIME',NULL,'-1',''),(9103,'T_CONF','RESOURCEID','DEPTH','CTIME',NULL,'-1','*2')");
		sql("REPLACE INTO AM_CONFMONITOR_TYPES VALUES ('T_CONF')");
		sql("INSERT INTO AM_CONFMONITOR_ATTRIBUTES VALUES (9103,'TCP')");
		sql("INSERT INTO AM_CONFMONITOR_COLUMNS VALUES ('TCP','DEPTH')");
		// T_CONF_1 is valid from a day ago to a day ahead, and T_CONF_OLD only from 90 to 60 days
		// ago, so only T_CONF_1 is current.
		sql("INSERT INTO AM_CONFMONITOR_TABLES VALUES ('TCP','T_CONF_1'," + (now - day) + "," + (now + day) + "),('TCP','T_CONF_OLD'," + (now - 90 * day) + "," + (now - 60 * day) + ")");
		for (String table : TABLES) {
			// Every table gets both VAL and DEPTH, so one table shape serves both plain and conf
			// attributes.
			sql("CREATE TABLE IF NOT EXISTS " + table + " (RESOURCEID BIGINT, CTIME BIGINT, VAL BIGINT, DEPTH BIGINT)");
		}
	}

	@After
	public void clean() throws Exception {
		for (long resource = 90; resource <= 99; resource++) {
			// The one-argument deleteAnomaly drops every model of a resource, so each test starts
			// with no models for resources 90 to 99.
			API.deleteAnomaly(resource);
		}
		for (String table : TABLES) {
			sql("DELETE FROM " + table);
		}
		sql("DELETE FROM AM_ManagedObjectData WHERE RESOURCEID=99");
		// The pattern 91__ matches 91 followed by exactly two characters, covering the attribute
		// ids used here.
		sql("DELETE FROM AM_EVENTS WHERE CATEGORY LIKE '91__'");
		sql("DELETE FROM AM_REPEATED_ACTIONS WHERE ATTRIBUTEID BETWEEN 9100 AND 9103");
	}

	@AfterClass
	public static void dropHostRows() throws Exception {
		for (String table : new String[] {"AM_ATTRIBUTES", "AM_ATTRIBUTES_EXT", "AM_CONFMONITOR_ATTRIBUTES"}) {
			sql("DELETE FROM " + table + " WHERE ATTRIBUTEID BETWEEN 9100 AND 9103");
		}
		sql("DELETE FROM AM_CONFMONITOR_TYPES WHERE RESOURCETYPE='T_CONF'");
		sql("DELETE FROM AM_CONFMONITOR_COLUMNS WHERE PREFIX='TCP'");
		sql("DELETE FROM AM_CONFMONITOR_TABLES WHERE PREFIX='TCP'");
		for (String table : TABLES) {
			sql("DROP TABLE " + table);
		}
		// Removes the output and backup folders, then the models folder (the empty child name),
		// then its parent (..). File.delete removes only empty folders, so anything left inside
		// keeps them.
		for (String folder : new String[] {"output", "backup", "", ".."}) {
			new File(ZLabsAnomalyConstants.ML_DATA_FOLDER, folder).delete();
		}
	}

	@Test
	public void configurationJob() throws Exception {
		// Model id -1 marks a model that is configured but untrained: it exists, but
		// isModelTrainedForResource stays false until an update stores a real id.
		API.addAnomalyDetailsForUnivariate(90L, 9100L, "-1");
		assertEquals("-1", API.getAnomalyDetails(90L, 9100L).getModelId());
		assertTrue(API.isModelExistForResource(90L, 9100L, false));
		assertFalse(API.isModelTrainedForResource(90L, 9100L));
		// A second add for the same resource and attribute is refused.
		assertCode(AnomalyErrorCode.MODEL_ALREADY_EXISTS, () -> API.addAnomalyDetailsForUnivariate(90L, 9100L, "-1"));
		API.updateAnomalyDetailsForUnivariate(90L, 9100L, "m90");
		assertTrue(API.isModelTrainedForResource(90L, 9100L));
		API.addAnomalyDetailsForMultivariate(90L, 9101L, "mv90");
		assertEquals(1, count("AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER WHERE RESOURCEID=90 AND TYPE=1 AND MODELKEY='mv90'"));
		// The folder is created so that deleteAnomaly can be seen removing it, together with the
		// row and the threshold entries.
		Files.createDirectories(OUTPUT.resolve("m90"));
		API.deleteAnomaly(90L, 9100L);
		assertFalse(Files.exists(OUTPUT.resolve("m90")));
		assertFalse(API.isModelExistForResource(90L, 9100L, true));
		assertEquals(0, count("AM_THRESHOLD_ENTRIES WHERE RESOURCEID=90"));
	}

	@Test
	public void startUpCacheHoldsUnivariateRowsOnly() throws Exception {
		// Rows inserted directly are invisible to a cache lookup until cacheAnomalyData runs.
		// After that only the TYPE 0 row is cached, and it gets an ML threshold entry.
		sql("INSERT INTO AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER VALUES (9191,91,9100,'m91',0),(9192,91,9103,'mv91',1)");
		assertFalse(API.isModelExistForResource(91L, 9100L, false));
		API.cacheAnomalyData();
		assertTrue(API.isModelExistForResource(91L, 9100L, false));
		assertFalse(API.isModelExistForResource(91L, 9103L, false));
		assertEquals(1, count("AM_THRESHOLD_ENTRIES WHERE RESOURCEID=91 AND ATTRIBUTEID=9100 AND ISML=1"));
	}

	@Test
	public void thresholdJobTrainsOnceAndRaisesEvents() throws Exception {
		raw(92, NORMAL);
		API.addAnomalyDetailsForUnivariate(92L, 9100L, "-1");
		// The first threshold with model -1 trains on the raw values, stores the new model id, and
		// scores 50 as normal: severity 5 with a back-to-normal event.
		assertEquals(5, API.applyThreshold(92L, 9100L, 50L, info()));
		String modelId = API.getAnomalyDetails(92L, 9100L).getModelId();
		assertTrue(Files.exists(OUTPUT.resolve(modelId)));
		assertEquals("5 Response Time of web01 is back to its normal range.", latestEvent("92_9100"));
		// 500 is far above the range, giving severity 1 with an upper anomaly event; the model id
		// is unchanged, so no retraining took place.
		assertEquals(1, API.applyThreshold(92L, 9100L, 500L, info()));
		assertEquals(modelId, API.getAnomalyDetails(92L, 9100L).getModelId());
		assertTrue(latestEvent("92_9100"), latestEvent("92_9100").matches("1 Anomaly detected in Response Time of web01: value 500 ms\\..*Upper anomaly.*Actual: 500 ms.*"));
	}

	@Test
	public void backupJobHoldsTheModels() throws Exception {
		Files.createDirectories(OUTPUT.resolve("m93"));
		Files.write(OUTPUT.resolve("m93").resolve("model.properties"), "median=1".getBytes());
		// The call returns the name of a gzip file in the backup folder that wraps a zip of the
		// output folder. Entries are named relative to output, such as m93/model.properties.
		File gz = new File(ZLabsAnomalyConstants.ML_DATA_FOLDER + "/backup/" + API.compressAnomalyModelDataForFailOver());
		byte[] zip;
		try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(gz.toPath()))) {
			zip = in.readAllBytes();
		} finally {
			gz.delete();
			Files.delete(OUTPUT.resolve("m93").resolve("model.properties"));
			Files.delete(OUTPUT.resolve("m93"));
		}
		boolean found = false;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
				found |= e.getName().equals("m93/model.properties");
			}
		}
		assertTrue(found);
	}

	@Test
	public void onlyAttributeTypes068() {
		// Attribute 9101 has type 1, so both adding and scoring it are refused and no row is left
		// behind. Type 6, attribute 9103, is accepted.
		assertCode(AnomalyErrorCode.ANOMALY_INVALID_ATTRIBUTE, () -> API.addAnomalyDetailsForUnivariate(94L, 9101L, "-1"));
		assertCode(AnomalyErrorCode.ANOMALY_INVALID_ATTRIBUTE, () -> API.applyThreshold(94L, 9101L, 1L, info()));
		assertFalse(API.isModelExistForResource(94L, 9101L, true));
		API.addAnomalyDetailsForUnivariate(94L, 9103L, "-1");
	}

	@Test
	public void trainingNeedsEightValues() throws Exception {
		// Seven values are one short of the eight training needs, and the error reports that count
		// as RAW_DATA_SIZE.
		raw(95, Arrays.copyOf(NORMAL, 7));
		API.addAnomalyDetailsForUnivariate(95L, 9100L, "-1");
		AnomalyRuntimeException e = assertCode(AnomalyErrorCode.ANOMALY_DATA_INSUFFICIENT_TO_TRAINDATA, () -> API.applyThreshold(95L, 9100L, 50L, info()));
		assertEquals(7, e.getErrorCode().getAdditionalInfo().get("RAW_DATA_SIZE"));
		assertFalse(API.isModelTrainedForResource(95L, 9100L));
		// One more value makes eight, and training then succeeds.
		raw(95, 50);
		assertEquals(5, API.applyThreshold(95L, 9100L, 50L, info()));
	}

	@Test
	public void sameSeverityRepeatsActionsAndChangeRaisesEvent() throws Exception {
		raw(96, NORMAL);
		API.addAnomalyDetailsForUnivariate(96L, 9100L, "-1");
		// 10 is below the range, giving severity 1 with a lower anomaly event.
		assertEquals(1, API.applyThreshold(96L, 9100L, 10L, info()));
		String critical = latestEvent("96_9100");
		assertTrue(critical, critical.contains("Lower anomaly"));
		// The same severity again raises no second event. Instead one repeated action is stored
		// with the event's message; substring(2) drops the severity digit and the space that
		// latestEvent puts in front.
		assertEquals(1, API.applyThreshold(96L, 9100L, 10L, info()));
		assertEquals(1, count("AM_EVENTS WHERE ENTITY='96_9100'"));
		assertEquals(1, count("AM_REPEATED_ACTIONS WHERE RESOURCEID=96 AND MMESSAGE='" + critical.substring(2) + "'"));
		// A change back to severity 5 raises a new event, making two in all.
		assertEquals(5, API.applyThreshold(96L, 9100L, 50L, info()));
		assertEquals(2, count("AM_EVENTS WHERE ENTITY='96_9100'"));
	}

	@Test
	public void deletesReadRowsBeforeRemovingThem() throws Exception {
		// Three trained models over two resources, each with its own folder on disk.
		for (String[] row : new String[][] {{"97", "9100"}, {"97", "9103"}, {"98", "9100"}}) {
			Long resource = Long.valueOf(row[0]), attribute = Long.valueOf(row[1]);
			API.addAnomalyDetailsForUnivariate(resource, attribute, "-1");
			API.updateAnomalyDetailsForUnivariate(resource, attribute, "m" + row[0] + row[1]);
			Files.createDirectories(OUTPUT.resolve("m" + row[0] + row[1]));
		}
		// Deleting resource 97 removes both of its models, folders and rows. Resource 98's model
		// survives until attribute 9100 is removed.
		API.deleteAnomaly(97L);
		assertFalse(Files.exists(OUTPUT.resolve("m979100")) || Files.exists(OUTPUT.resolve("m979103")));
		assertFalse(API.isModelExistForResource(97L, 9103L, false));
		API.deleteAnomalyOnAttributeRemoved(Arrays.asList(9100L));
		assertFalse(Files.exists(OUTPUT.resolve("m989100")));
		assertFalse(API.isModelExistForResource(98L, 9100L, false));
		assertEquals(0, count("AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER WHERE RESOURCEID IN (97,98)"));
	}

	@Test
	public void confMonitorRawDataTables() throws Exception {
		// Attribute 9102 reads RESPONSETIME from AM_ManagedObjectData, and 9103 reads DEPTH from
		// the current prefix table with the expression *2.
		sql("INSERT INTO AM_ManagedObjectData VALUES (99,1,210),(99,2,190)");
		sql("INSERT INTO T_CONF_1 (RESOURCEID,CTIME,DEPTH) VALUES (99,1,10),(99,2,11)");
		sql("INSERT INTO T_CONF_OLD (RESOURCEID,CTIME,DEPTH) VALUES (99,1,9999)");
		HashMap<String, Object> info = info();
		info.put("ATTRIBUTE_RESOURCETYPE", "T_CONF");
		// Values come back newest first: CTIME 2 gives 190 before 210. For 9103, 11 and 10 doubled
		// give 22 and 20, and T_CONF_OLD's 9999 is left out because its range has passed.
		assertEquals(Arrays.asList("190", "210"), API.getRawData(99L, 9102L, info));
		assertEquals(Arrays.asList("22", "20"), API.getRawData(99L, 9103L, info));
	}

	private static AnomalyRuntimeException assertCode(AnomalyErrorCode code, Runnable call) {
		AnomalyRuntimeException e = assertThrows(AnomalyRuntimeException.class, call::run);
		assertEquals(code, e.getErrorCode());
		return e;
	}

	private static HashMap<String, Object> info() {
		HashMap<String, Object> info = new HashMap<>();
		info.put("MONITORNAME", "web01");
		info.put("MONITORTYPE", "T_SERVER");
		info.put("DATACOLLECTIONTIME", 1000L);
		return info;
	}

	private static void raw(long resource, long... values) throws Exception {
		for (long value : values) {
			// CTIME is the table's row count before the insert, so values get times 0, 1, 2 and so
			// on in insertion order. The count covers the whole table, not one resource.
			sql("INSERT INTO T_RAWDATA (RESOURCEID,CTIME,VAL) SELECT " + resource + ",COUNT(*)," + value + " FROM T_RAWDATA");
		}
	}

	private static String latestEvent(String entity) throws Exception {
		// Highest ID first gives the latest event, formatted as the severity, a space and the
		// message.
		return query("SELECT CONCAT(SEVERITY,' ',MMESSAGE) FROM AM_EVENTS WHERE ENTITY='" + entity + "' ORDER BY ID DESC LIMIT 1");
	}

	private static int count(String from) throws Exception {
		return Integer.parseInt(query("SELECT COUNT(*) FROM " + from));
	}

	private static String query(String sql) throws Exception {
		try (Statement st = AMConnectionPool.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Returns null when the query finds no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void sql(String sql) throws Exception {
		try (Statement st = AMConnectionPool.getConnection().createStatement()) {
			st.execute(sql);
		}
	}
}
