/*
 * Keeps the mapping between a monitored resource attribute and a trained univariate anomaly model,
 * and uses that model to decide whether a new data value is anomalous and raise or clear alarms.
 * Builder calls do the persistent add, get, update and delete work, and an in-memory map keyed
 * "resourceId_attributeId" mirrors the model ids so later lookups can skip the database. On a
 * threshold check, applyThreshold loads the attribute details into the caller's resourceInfo map.
 * It then validates the attribute and trains a model from raw collected data if none is trained,
 * queries the model with the value, and turns the result into an event. Deleting a mapping also
 * removes the model's output folder and the cache entry, and the model folder can be zipped and
 * gzipped into a backup file.
 */
package com.calvodex.apm.anomaly;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.dbcache.ConfMonitorConfiguration;
import com.adventnet.appmanager.fault.FaultUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.confmonitor.ConfMonitorUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.nms.eventdb.Event;
import com.zlabs.ml.algo.anomalydetection.rpca.QueryResult;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.exception.MLException;
import com.zlabs.ml.wrapper.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton entry point; getInstance returns the one instance held by the nested holder class, so
 * the constructor and handler creation run once, on first use.
 */
public class AnomalyAPIImpl implements AnomalyAPI {

    /**
     * Static cache from "resourceId_attributeId" to model id, filled by updateUniVariateCache and
     * cacheAnomalyData and emptied per entity by removeUniVariateCache; a missing key means "not
     * known in memory", not "no model".
     */
    private static LinkedHashMap<String, String> entityVsModelCache = new LinkedHashMap<String, String>();
    /**
     * Static ML handler used for training and querying; it is assigned in the private constructor,
     * so it is set once the singleton exists.
     */
    private static ZLabsAnomalyHandler handler;
    
    private static class AnomalyAPIImplHelper {
		private static final AnomalyAPIImpl DETECTOR = new AnomalyAPIImpl();
	}

    /**
     * Creating the handler is the only work here; any failure is rethrown as an
     * AnomalyRuntimeException with the initialization error code, so getInstance fails instead of
     * returning an instance without a handler.
     */
    private AnomalyAPIImpl() 
    {
        try
        {
            handler = new ZLabsAnomalyHandler();
        }
        catch (Exception e)
        {
            throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_INITIALIZATION_ERROR, e);
        }
    }
    
    public static AnomalyAPIImpl getInstance() throws AnomalyRuntimeException 
    {
        return AnomalyAPIImplHelper.DETECTOR;
    }

    @Override
    public AnomalyResourceMapperObject getAnomalyDetails(Long resourceId, Long attributeId)
    {
        // The GET operation fills the builder's object from the stored mapping for this resource
        // and attribute; the caller receives whatever the builder produced.
        AnomalyResourceMapperObject.Builder builder = new AnomalyResourceMapperObject.Builder().setResourceId(resourceId).setAttributeId(attributeId);
        builder.build(AnomalyConstants.OPERATIONS.GET);
        return builder.getAnomalyObject();
    }

    @Override
    public AnomalyResourceMapperObject addAnomalyDetailsForMultivariate(Long resourceId, Long attributeId, String modelId)
    {
        // Type 1 marks a multivariate mapping; unlike the univariate add, no validation is done
        // and the in-memory cache is not touched.
        AnomalyResourceMapperObject.Builder builder = new AnomalyResourceMapperObject.Builder().setResourceId(resourceId).setAttributeId(attributeId).setModelId(modelId).setType(1);
        builder.build(AnomalyConstants.OPERATIONS.ADD);
        return builder.getAnomalyObject();
    }


    @Override
    public AnomalyResourceMapperObject addAnomalyDetailsForUnivariate(Long resourceId, Long attributeId, String modelId)
    {
        // Throws before anything is stored if the attribute type is not one of 0, 6 or 8, or if a
        // model id already exists in the cache or database for this entity.
        isValidAttributeForML(resourceId, attributeId);
        AnomalyResourceMapperObject.Builder builder = new AnomalyResourceMapperObject.Builder().setResourceId(resourceId).setAttributeId(attributeId).setModelId(modelId).setType(0);
        builder.build(AnomalyConstants.OPERATIONS.ADD);
        // The cache is updated only after the ADD succeeds, so a failed insert leaves no cache
        // entry or threshold entry behind.
        updateUniVariateCache(resourceId, attributeId, modelId);
        return builder.getAnomalyObject();
    }

    @Override
    public AnomalyResourceMapperObject updateAnomalyDetailsForUnivariate(Long resourceId, Long attributeId, String modelId)
    {
        AnomalyResourceMapperObject.Builder builder = new AnomalyResourceMapperObject.Builder().setResourceId(resourceId).setAttributeId(attributeId).setModelId(modelId).setType(0);
        // Same as the add path but with UPDATE and no validation; this is the path used after a
        // model is trained on demand during a threshold check.
        builder.build(AnomalyConstants.OPERATIONS.UPDATE);
        updateUniVariateCache(resourceId, attributeId, modelId);

        return builder.getAnomalyObject();
    }

    @Override
    public void deleteAnomaly(Long resourceId, Long attributeId)
    {
        try
        {
            // The model id is read before the DELETE so the model's output folder can still be
            // found after the database row is gone.
            AnomalyResourceMapperObject anomalyDetails = getAnomalyDetails(resourceId, attributeId);
            String modelKey = anomalyDetails.getModelId();
            AnomalyResourceMapperObject.Builder builder = new AnomalyResourceMapperObject.Builder().setResourceId(resourceId).setAttributeId(attributeId).setType(0);
            builder.build(AnomalyConstants.OPERATIONS.DELETE);
            deleteModelDataFile(modelKey, resourceId, attributeId);
            // Any AnomalyRuntimeException from lookup, delete or file removal is logged as a
            // warning and not rethrown, so a later step is skipped when an earlier one fails.
            removeUniVariateCache(resourceId, attributeId);       
        }
        catch(AnomalyRuntimeException e)
        {
            AMLog.warning("Exception in deleting anomaly with error :" + e.getErrorCode().getAdditionalInfo().toString(), e);
        }

    }   
    
    /**
     * Removes every univariate mapping of one resource; GET_ALL first fills resourceModelList with
     * the records, then DELETE_ALL removes them, and the list is used afterwards to clean up model
     * folders and cache entries.
     */
    public void deleteAnomaly(Long resourceId) 
    {  
        ArrayList<AnomalyResourceMapperObject> resourceModelList = new ArrayList<>();
        AnomalyResourceMapperObject.Builder builder = new AnomalyResourceMapperObject.Builder().setResourceId(resourceId).setList(resourceModelList).setType(0);
        builder.build(AnomalyConstants.OPERATIONS.GET_ALL);
        // Must follow GET_ALL; if the order were reversed the list would be filled after the rows
        // were gone and no model folders would be found.
        builder.build(AnomalyConstants.OPERATIONS.DELETE_ALL);
        for(AnomalyResourceMapperObject mapperObj : resourceModelList){
        	AMLog.debug("deleteAnomaly resourceId:"+mapperObj.getResourceId()+" attributeId:"+mapperObj.getAttributeId());
        	String modelKey = mapperObj.getModelId();
        	AMLog.debug("[AnomalyAPIImpl] removing model :"+modelKey+" for resourceId:"+mapperObj.getResourceId()+" attributeId:"+mapperObj.getAttributeId());
        	// Unlike the two-argument deleteAnomaly, a file deletion failure here is not caught
        	// and stops the loop, leaving later entries' folders and cache entries in place.
        	deleteModelDataFile(modelKey, mapperObj.getResourceId(), mapperObj.getAttributeId());
        	removeUniVariateCache(resourceId, mapperObj.getAttributeId());
        }
    }
    
    /**
     * Removes all univariate mappings for each listed attribute across all resources; a null list
     * does nothing.
     */
    public void deleteAnomalyOnAttributeRemoved(List<Long> attributeList) 
    {  
    	if(attributeList == null){
    		return;
    	}
    	// One list is shared by every builder, so after the loop it holds the records of all
    	// listed attributes, e.g. two attributes on three resources each give six entries to clean
    	// up.
    	ArrayList<AnomalyResourceMapperObject> resourceModelList = new ArrayList<>();
    	for(Long attributeId : attributeList){
    		 AnomalyResourceMapperObject.Builder builder = new AnomalyResourceMapperObject.Builder().setAttributeId(attributeId).setList(resourceModelList).setType(0);
    		 builder.build(AnomalyConstants.OPERATIONS.GET_ALL);
    		 builder.build(AnomalyConstants.OPERATIONS.DELETE_ALL);
    	}
    	for(AnomalyResourceMapperObject mapperObj : resourceModelList){
        	AMLog.debug("deleteAnomalyOnAttributeRemoved resourceId:"+mapperObj.getResourceId()+" attributeId:"+mapperObj.getAttributeId());
        	String modelKey = mapperObj.getModelId();
        	AMLog.debug("[AnomalyAPIImpl] removing model :"+modelKey+" for resourceId:"+mapperObj.getResourceId()+" attributeId:"+mapperObj.getAttributeId());
        	deleteModelDataFile(modelKey, mapperObj.getResourceId(), mapperObj.getAttributeId());
        	removeUniVariateCache(mapperObj.getResourceId(), mapperObj.getAttributeId());
        }
    }

    /**
     * Deletes the model's folder under the ML data folder's "output" directory, using modelId as
     * the folder name.
     */
    private void deleteModelDataFile(String modelId, Long resourceID, Long attributeID) 
    {  
        
        String fileName = ZLabsAnomalyConstants.ML_DATA_FOLDER + File.separator + "output" + File.separator + modelId;
        
        Path path = Paths.get(fileName);
        try (Stream<Path> walk = Files.walk(path))
        {
            // Reverse order makes deeper paths come before their parent directories, so files are
            // removed before the folders that contain them; the boolean from File.delete is
            // ignored.
            walk.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        } 
        catch (Exception ioe) 
        {
            // A missing folder means the model never produced output, which is logged and
            // tolerated; any other failure is rethrown with the resource, attribute and model key
            // attached.
            if (!(ioe instanceof NoSuchFileException)) {

                throw new AnomalyRuntimeException(AnomalyErrorCode.MODEL_FILE_NOT_DELETED
                    .setInfo("RESOURCEID", resourceID)
                    .setInfo("ATTRIBUTEID", attributeID)
                    .setInfo("MODELKEY", modelId), ioe);
            } else {
                AMLog.debug("[AnomalyAPIImpl] Model file not generated on removing the configuration for entity : " + getEntity(resourceID, attributeID));
            }
        }
    }

    /**
     * Looks up the stored model id, wraps the single value as a one-element string list and
     * queries the RPCA model; an MLException is rethrown with the resource and attribute.
     */
    private QueryResult queryUniVariantModelWithData(Long resourceID, Long attributeID, Object valueForValidation)
    {
        String modelId = getAnomalyDetails(resourceID, attributeID).getModelId();
        List<String> queryData = new ArrayList<>();
        queryData.add(String.valueOf(valueForValidation));
        QueryResult queryResult = null;

        try
        {
            ModelKey modelKey = handler.getModelKey(AnomalyAlgorithmType.RPCA.getAlgorithm(), modelId);
            queryResult = handler.queryUniVariantModelWithData(modelKey, queryData);
        }
        catch (MLException me)
        {
            throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ERROR_IN_QUERYDATA.setInfo("RESOURCEID", resourceID).setInfo("ATTRIBUTEID", attributeID), me);
        }

        return queryResult;
    }

    /**
     * Trains a new univariate model on the given string values and returns the "modelId" field of
     * the handler's JSON result; an ML or JSON error becomes ANOMALY_ERROR_IN_TRAINDATA.
     */
    private String trainUnivariateData(long resourceID, long attributeID, List<String> trainingData) 
    {
        String modelId = null;

        try 
        {
            JSONObject trainingResult = handler.trainUniVariantData(trainingData);
            modelId = trainingResult.getString("modelId");
        } 
        catch (MLException | JSONException me) 
        {
            throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ERROR_IN_TRAINDATA
                    .setInfo("RESOURCEID", resourceID)
                    .setInfo("ATTRIBUTEID", attributeID), me);
        }

        return modelId;
    }
    
    /**
     * Returns raw values only when there are more than the minimum; a count equal to
     * MINIMUM_NUMBER_OF_DATAPOINTS_TO_TRAINDATA still throws, with the actual size in the error
     * info.
     */
    public List<String> getRawDataToTrain(Long resourceID, Long attributeID, HashMap<String, Object> resourceInfo)
    {
        List<String> trainData = getRawData(resourceID, attributeID, resourceInfo);
        
        int dataSize = trainData.size();
        
        if (dataSize <= AnomalyConstants.MINIMUM_NUMBER_OF_DATAPOINTS_TO_TRAINDATA)
        {
            throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_DATA_INSUFFICIENT_TO_TRAINDATA
                .setInfo("RESOURCEID", resourceID)
                .setInfo("ATTRIBUTEID", attributeID)
                .setInfo("RAW_DATA_SIZE", dataSize));
        }

        return trainData;
    }
    
    /**
     * Looks in the cache first; with checkInDB true a cache miss falls back to a GET and caches
     * any model id found, while with checkInDB false a miss is only logged and returns false.
     */
    @Override
    public boolean isModelExistForResource(Long resourceID, Long attributeID, boolean checkInDB) 
    {
        String modelId;
        
        try 
        {
        	String entity = getEntity(resourceID, attributeID);
            modelId = getModelFromCache(entity);

            if (modelId == null && !checkInDB)
            {
                 AMLog.info("Attribute " + attributeID + " for the resource " +
                            resourceID + " does not have an anomaly configuration");
            }
            if (modelId == null && checkInDB) 
            {
                AnomalyResourceMapperObject.Builder builder = new AnomalyResourceMapperObject.Builder().setResourceId(resourceID).setAttributeId(attributeID);
                builder.build(AnomalyConstants.OPERATIONS.GET);
                AnomalyResourceMapperObject obj = builder.getAnomalyObject();
                
                if(obj != null) 
            	{
                    modelId = obj.getModelId();
            	    if(modelId != null)
            	    {
                        updateUniVariateCache(resourceID, attributeID, modelId);
                    }
                }
            }
        } 
        catch (AnomalyRuntimeException e) 
        {
        	AMLog.debug("Exception in isModelExistForResource");
            // MODEL_DOES_NOT_EXISTS is the expected "no mapping" case and is not printed; other
            // errors are printed, and both return false.
            if(!(e.getErrorCode().equals(AnomalyErrorCode.MODEL_DOES_NOT_EXISTS)))
            {
                e.printStackTrace();
            }  
            return false;
        }

        return modelId != null;
        
    }
    
    /**
     * Besides the model cache, this registers the attribute and resource in Constants' threshold
     * entries with the flag true, so the two stay in step.
     */
    private void updateUniVariateCache(Long resourceID, Long attributeID, String modelId)
	{
    	AMLog.debug("inside updateUniVariateCache ::" + resourceID+" "+attributeID);
		entityVsModelCache.put(getEntity(resourceID,attributeID),modelId);
		Constants.addThresholdEntry(attributeID,resourceID,true);
	}
	
	/**
	 * Mirror of updateUniVariateCache: drops both the model cache entry and the threshold entry,
	 * passing the ids as strings.
	 */
	private void removeUniVariateCache(Long resourceID, Long attributeID)
	{
	    entityVsModelCache.remove(getEntity(resourceID,attributeID));
	    Constants.removeThresholdEntry(attributeID.toString(), resourceID.toString());
	}

	/**
	 * Entity key format shared by the cache and by generateEvent, e.g. resource 10001 and
	 * attribute 702 give "10001_702".
	 */
	private String getEntity(Long resourceID, Long attributeID)
	{
	    return resourceID+"_"+attributeID;
	}

    /**
     * Returns true only when a model id is found in the cache or, on a miss, in the database, and
     * it is not "-1"; a stored "-1" counts as not trained.
     */
    @Override
    public boolean isModelTrainedForResource(Long resourceID, Long attributeID) 
    {
        try 
        {
        	String entity = getEntity(resourceID, attributeID);
            String modelId = getModelFromCache(entity);

            if (modelId == null)
            {
                AnomalyResourceMapperObject.Builder builder = new AnomalyResourceMapperObject.Builder().setResourceId(resourceID).setAttributeId(attributeID);
                builder.build(AnomalyConstants.OPERATIONS.GET);
                AnomalyResourceMapperObject obj = builder.getAnomalyObject();
                
                if(obj != null)
                {
                    modelId = obj.getModelId();   
                    if(modelId != null)
                    {
                        updateUniVariateCache(resourceID, attributeID, modelId);
                    }
                }
            }

            return !modelId.equals("-1");
            
        } 
        catch (AnomalyRuntimeException e) 
        {
            // As in isModelExistForResource, a missing model is the quiet case; any
            // AnomalyRuntimeException leads to the final false.
            if (e.getErrorCode() != AnomalyErrorCode.MODEL_DOES_NOT_EXISTS) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Entry point for checking one collected value; returns -1 when no event decision was made,
     * otherwise the severity passed to generateEvent (1 anomaly, 5 normal).
     */
    @Override
    public int applyThreshold(Long resourceID, Long attributeID, Long valueForValidation, HashMap<String, Object> resourceInfo) 
    {
        AMLog.debug("[applyThreshold] ML Based called fo resourceID:"+resourceID+" attributeID:"+attributeID+" valueForValidation:"+valueForValidation);
        
        // Index 0 is the attribute type, 1 the display name, 2 the units and 5 the attribute's
        // resource type; later steps read these back from resourceInfo.
        String[] attributeDetails = DBUtil.getAttributeDetails(attributeID.toString());
        
        if (attributeDetails == null)
        {
            AMLog.info("applyThreshold failed since attributeDetails cannot be obtained for resourceID : " + resourceID + "attributeID:"+attributeID);
            return -1;
        }

        int attributeType = Integer.parseInt(attributeDetails[0]);
        String attributeName = attributeDetails[1];
        String units = attributeDetails[2];
        String attributeResourceType = attributeDetails[5];
        
        // These entries are written into the caller's map and must be present before
        // applyThresholdBasedOnML, which reads ATTRIBUTETYPE during validation and UNITS and
        // ATTRIBUTENAME when building messages.
        resourceInfo.put("ATTRIBUTENAME", attributeName);
        resourceInfo.put("UNITS", units);
        resourceInfo.put("ATTRIBUTETYPE", attributeType);
        resourceInfo.put("ATTRIBUTE_RESOURCETYPE", attributeResourceType);
        
       return applyThresholdBasedOnML(resourceID, attributeID, valueForValidation, resourceInfo);
    }
    
    /**
     * Validation runs first and may train and store a model, so the query below always uses a
     * model id that was just checked or created.
     */
    private int applyThresholdBasedOnML(Long resourceID, Long attributeID, Long valueForValidation, HashMap<String, Object> resourceInfo) 
    {
        boolean isAnomalyDetected = false;
        validateOnApplyingMLThreshold(resourceID, attributeID,  resourceInfo);
        int currentSeverity = -1;
        StringBuffer anomalyDetailsMessage = new StringBuffer();
        // A null result falls through to return -1 without raising or clearing anything.
        QueryResult queryResult = queryUniVariantModelWithData(resourceID, attributeID, valueForValidation); 
        
        if (queryResult != null) 
        {
            Map<Integer, Map<String, Double>> upperAnomalyDetails = queryResult.getUpperAnomalies();
            Map<Integer, Map<String, Double>> lowerAnomalyDetails = queryResult.getLowerAnomalies();
            
            // Either non-empty map means the value was judged anomalous; an upper anomaly takes
            // priority over a lower one when both are present.
            if ((upperAnomalyDetails != null && !upperAnomalyDetails.isEmpty()) || 
                    (lowerAnomalyDetails != null && !lowerAnomalyDetails.isEmpty())) 
            {
                
                // Formats deviation values with at most two decimals and no trailing zeros, e.g.
                // 12.3456 becomes "12.35" and 12.5 becomes "12.5".
                DecimalFormat twoDecPer = new DecimalFormat("##.##");
                
                Integer anomalyType;
                Map<Integer, Map<String, Double>> anomalyResultMap;

                if (upperAnomalyDetails != null && !upperAnomalyDetails.isEmpty()) 
                {
                    anomalyType = AnomalyConstants.ANOMALY_DETECTION_UPPER_CATEGORY;
                    anomalyResultMap = upperAnomalyDetails;
                }
                else
                {
                    anomalyType = AnomalyConstants.ANOMALY_DETECTION_LOWER_CATEGORY;
                    anomalyResultMap = lowerAnomalyDetails;
                }

                String units = (String)resourceInfo.get("UNITS");
                // Only the entry keyed 0 is read, as a single value was queried; if it is absent,
                // severity stays -1 and no event is generated even though an anomaly map was
                // returned.
                Map<String, Double> result = anomalyResultMap.get(0);
                if (result != null) {
                    // The map keys "DeviationPercentage", "Difference", "Actual" and "Expected"
                    // come from the query result; a missing key would leave a null that fails when
                    // formatted.
                    Double deviationPercentage = result.get("DeviationPercentage");
                    Double deviationDifference = result.get("Difference");
                    Double actual= result.get("Actual");
                    Double expected = result.get("Expected");
                
                    anomalyDetailsMessage.append(FormatUtil.getString("am.webclient.rca.ml.anomalydetails") + "<br>");
                    anomalyDetailsMessage.append(FormatUtil.getString("am.webclient.rca.ml.type") + FormatUtil.getString("am.webclient.rca.ml.type." + anomalyType.toString()) + ", ");
                    anomalyDetailsMessage.append(FormatUtil.getString("am.webclient.rca.ml.percentageDeviation", new String[]{twoDecPer.format(deviationPercentage.doubleValue())}) + " " + FormatUtil.getString("apminsight.units.percent") + ", ");
                    anomalyDetailsMessage.append(FormatUtil.getString("am.webclient.rca.ml.expected", new String[]{twoDecPer.format(expected.doubleValue()), units}) + ", ");
                    anomalyDetailsMessage.append(FormatUtil.getString("am.webclient.rca.ml.actual", new String[]{twoDecPer.format(actual.doubleValue()), units}) + ", ");
                    anomalyDetailsMessage.append(FormatUtil.getString("am.webclient.rca.ml.differenceValue", new String[]{twoDecPer.format(deviationDifference.doubleValue())}));
                    // Severity 1 marks an anomaly; the built details message is passed into the
                    // critical alarm text.
                    isAnomalyDetected = true;
                    currentSeverity = 1;
               }
            } 
            else 
            {
                // No anomaly still sets the flag true so generateEvent runs and can clear an
                // earlier alarm with severity 5.
                isAnomalyDetected = true;
                currentSeverity = 5;
            }    
        }
       
        AMLog.info("Adaptive threshold matched and its isAnomalyDetected :" + isAnomalyDetected);
        
        if(currentSeverity != -1)  
        {
            return generateEvent(currentSeverity, isAnomalyDetected, resourceID, attributeID, valueForValidation, resourceInfo, anomalyDetailsMessage.toString());
        }
        
        return -1;
    }

    /**
     * Compares the new severity with the latest stored event for the entity; a change adds a new
     * event, an unchanged severity repeats the configured actions with the previous message.
     */
    private int generateEvent(int currentSeverity, boolean anomalyDetected, Long resourceID, Long attributeID, Long valueForValidation, HashMap<String, Object> resourceInfo, String anomalyDetails) 
    {
        if(!anomalyDetected)
        {
            return -1;
        }
        String resourceDisplayName = (String)resourceInfo.get("MONITORNAME");
        Long dataCollectionTime = (Long)resourceInfo.get("DATACOLLECTIONTIME");
        String resourceType = (String)resourceInfo.get("MONITORTYPE");
        String attributeDisplayName = (String)resourceInfo.get("ATTRIBUTENAME");
        String units = (String)resourceInfo.get("UNITS");
        Integer attributeType = (Integer)resourceInfo.get("ATTRIBUTETYPE");

        String entity = resourceID + "_" + attributeID;
        // With no earlier event, previousSeverity stays -1, so the first check always counts as a
        // change, e.g. a normal first value adds a clear event with severity 5.
        Integer previousSeverity = -1;
        String previousMessage = "";
        HashMap<String, String> latestEvent = FaultUtil.getLatestEvent(entity);

        if (latestEvent != null && !latestEvent.isEmpty()) 
        {
            previousSeverity = Integer.parseInt(latestEvent.get("SEVERITY"));
            previousMessage = latestEvent.get("MESSAGE");
        }
        
        boolean generateEventOnSeverityChange = currentSeverity != previousSeverity.intValue();
        boolean isSameSeverity = currentSeverity == previousSeverity.intValue();

        AMLog.debug("[generateEvent] currentSeverity:" + currentSeverity + "\tpreviousSeverity:" + previousSeverity + "\tisSameSeverity:" + isSameSeverity + "\tgenerateEventOnSeverityChange:" + generateEventOnSeverityChange);
        String message = "";

        if (generateEventOnSeverityChange)
        {
            // Only severities 1 and 5 reach this point from applyThresholdBasedOnML; any other
            // value would add an event with an empty message.
            if(currentSeverity == 1)
            {
                message = FaultUtil.getString("am.fault.threshold.critical.ml.message", new Object[]{attributeDisplayName, resourceDisplayName, valueForValidation, units, anomalyDetails});
            }
            else if (currentSeverity == 5)
            {
                message = FaultUtil.getString("am.fault.threshold.clear.ml.message", new Object[]{attributeDisplayName, resourceDisplayName});
            }

            addEvent(resourceID + "", attributeID + "", resourceType, attributeType, String.valueOf(dataCollectionTime), currentSeverity + "", message);
        } 
        else if (isSameSeverity)
        {
            try 
            {
                // The repeat uses severity 1 and the stored message of the last event; a failure
                // here is rethrown with the monitor name and type.
                FaultUtil.repeatActions(resourceID.intValue(), attributeID.intValue(), 1, attributeType, previousMessage); 
            } 
            catch(Exception ee) 
            {
                throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ERROR_IN_EVENT_GENERATION.setInfo("MONITORNAME", resourceDisplayName).setInfo("TYPE", resourceType), ee);
            }
        }

        return currentSeverity;
    }
    
    /**
     * Builds a fault event whose source is the resource id, category the attribute id, and entity
     * the same "resourceId_attributeId" key used by the cache.
     */
    private void addEvent(String resourceID, String attributeID, String resourceType, int attributeType, String dataCollectionTime, String severity, String text) 
    {
        Properties eventProp = new Properties();
        Event event = new Event();
        eventProp.put("node", "");
        eventProp.put("source", resourceID);
        eventProp.put("category", attributeID);
        eventProp.put("groupName", FaultUtil.getEventGroup(resourceType, attributeType));
        eventProp.put("entity", resourceID + "_" + attributeID);
        eventProp.put("time", dataCollectionTime);
        eventProp.put("severity", severity);
        eventProp.put("text", text);
        event.setProperties(eventProp);

        try 
        {
            // A failure to add the event is printed and swallowed, so generateEvent still returns
            // the new severity.
            FaultUtil.addEvent(event, attributeType, resourceType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private String getModelFromCache(String entity)
    {
        return entityVsModelCache.get(entity);
    }

    /**
     * Used before adding a univariate mapping: only attribute types 0, 6 and 8 are accepted, and
     * an existing model in cache or database is rejected with MODEL_ALREADY_EXISTS.
     */
    private void isValidAttributeForML(Long resourceID, Long attributeID)
    {
        String[] attributeDetails = DBUtil.getAttributeDetails(attributeID.toString());
        // Assumes the attribute details are found; unlike applyThreshold, there is no null check
        // before reading index 0.
        int attributeType = Integer.parseInt(attributeDetails[0]);
        boolean isInValidMLAttribute = true;

        switch (attributeType)
        {
            case 0:
            case 6:
            case 8:
                isInValidMLAttribute = false;
                break;
            default:
                break;
        }

        if (isInValidMLAttribute)
        {
            throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_INVALID_ATTRIBUTE.
                setInfo("RESOURCEID", resourceID).
                setInfo("ATTRIBUTEID", attributeID));

        }

        boolean isModelExistsForResource = isModelExistForResource(resourceID, attributeID, true);

        if (isModelExistsForResource)
        {
            throw new AnomalyRuntimeException(AnomalyErrorCode.MODEL_ALREADY_EXISTS.
                setInfo("RESOURCEID", resourceID).
                setInfo("ATTRIBUTEID", attributeID));

        }

    }

    /**
     * Same type check as isValidAttributeForML, but the type comes from resourceInfo, so
     * applyThreshold must have filled ATTRIBUTETYPE before this runs.
     */
    private void validateOnApplyingMLThreshold(Long resourceID, Long attributeID, HashMap<String, Object> resourceInfo)
    {
        int attributeType = (Integer)resourceInfo.get("ATTRIBUTETYPE");
        boolean isInValidMLAttribute = true;

        switch (attributeType)
        {
            case 0:
            case 6:
            case 8:
                isInValidMLAttribute = false;
                break;
            default:
                break;
        }

        if (isInValidMLAttribute)
        {
            throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_INVALID_ATTRIBUTE.
                setInfo("RESOURCEID", resourceID).
                setInfo("ATTRIBUTEID", attributeID));

        }

        List<String> rawData = null;
        boolean isRawDataAvailable = true;
        // "Not trained" includes a stored model id of "-1", so such entities are retrained on the
        // next check.
        boolean isModelNotExistsForResource = !isModelTrainedForResource(resourceID, attributeID);
        
        if (isModelNotExistsForResource)
        {
            // Throws if the raw values do not exceed the minimum, so an untrained attribute with
            // too little history stops the whole threshold check.
            rawData = getRawDataToTrain(resourceID, attributeID, resourceInfo);
            if (rawData.isEmpty())
            {
                isRawDataAvailable = false;
                throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_DATA_INSUFFICIENT_TO_TRAINDATA.
                    setInfo("RESOURCEID", resourceID).
                    setInfo("ATTRIBUTEID", attributeID));
            }
        }
        
        if (isModelNotExistsForResource && isRawDataAvailable)
        {
            // Trains on the collected values and stores the new model id with an UPDATE, which
            // also refreshes the cache and threshold entry.
            String modelId = trainUnivariateData(resourceID, attributeID, rawData);
            AMLog.debug("isModelNotExistsForResource ::" + isModelNotExistsForResource + "\tisRawDataAvailable:" + isRawDataAvailable+"\trawData:"+rawData.size()+"modelId:"+modelId);
            updateAnomalyDetailsForUnivariate(resourceID, attributeID, modelId);
        }
    }

    /**
     * Gathers up to TRAINING_DATA_LIMIT recent non-empty values for one resource and attribute,
     * newest first, from the attribute's data tables.
     */
    public List<String> getRawData(Long resourceID, Long attributeID, HashMap<String, Object> resourceInfo)
    {
        Long endTime = System.currentTimeMillis();
        // The configured interval is in days, e.g. 7 gives 7*24*60*60*1000 = 604800000 ms before
        // now; this window is passed to getAttributeDetails for choosing tables.
        int cleanUpInterval = Integer.parseInt(DBUtil.getServerConfigValue("am.confdata.cleanupinterval"));
        Long startTime = endTime - (cleanUpInterval * 24 * 60 * 60 * 1000L); //cleanUpInterval is in days
        Map<String, Object> attributeDetails = getAttributeDetails(attributeID, resourceInfo, startTime, endTime);
        ArrayList<String> rawTableNames = (ArrayList<String>) attributeDetails.get("DATATABLE");
        String valueColumn = (String) attributeDetails.get("VALUE_COL");
        String collectionTimeColumn = (String) attributeDetails.get("COLTIME_VAL");
        String resourceIDColumn = (String) attributeDetails.get("RESID_COL");
        Boolean isConfMonitor = (Boolean) attributeDetails.get("ISCONFMONITOR");

        // For monitors that are not conf monitors the window is recomputed from the raw data
        // cleanup time, which is in hours, e.g. 3 gives 10800000 ms.
        if(!isConfMonitor)
        {
            cleanUpInterval = Integer.parseInt(DBUtil.getServerConfigValue("am.rawdata.cleanuptime"));
            startTime = endTime - (cleanUpInterval * 60 * 60 * 1000L); //cleanUpInterval is in hours
        }
        
        int tableCount = rawTableNames.size();
        int limit = AnomalyConstants.TRAINING_DATA_LIMIT;
        List<String> trainData = new ArrayList<>();

        // Tables are read from the last in the list to the first, and tables that do not exist are
        // skipped.
        for (int i = tableCount - 1; i >= 0; i--)
        {
            String tableName = rawTableNames.get(i);
            
            if(!DBUtil.isTableExists(tableName))
            {
                continue;
            }

            // The limit passed to getTopNValues shrinks as rows are collected, so the tables
            // together return at most TRAINING_DATA_LIMIT values.
            String query = "SELECT " + valueColumn + " FROM " + tableName + " WHERE " + resourceIDColumn + "=" + resourceID + " ORDER BY " + collectionTimeColumn + " DESC";
            query = DBQueryUtil.getTopNValues(query, limit);
            AMLog.debug("Query is : " + query);
            ResultSet rs = null;
            List<String> list = new ArrayList<String>();
            try {
                rs = AMConnectionPool.executeQueryStmt(query);
                while (rs.next()) {
                    String val = rs.getString(1);

                    if(val != null && !val.isEmpty())
                    {
                        list.add(val);
                    }
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                AMConnectionPool.closeResultSet(rs);
            }

            // E.g. with a limit of 1000, a first table yielding 600 values leaves 400 for the next
            // table.
            limit -= list.size();

            trainData.addAll(list);
            AMLog.debug("trainData size ::::"+trainData.size());
        
            // Stops once exactly the limit is reached; otherwise all tables are read and a smaller
            // list is returned.
            if (trainData.size() == AnomalyConstants.TRAINING_DATA_LIMIT)
            {
                return trainData;
            }

        }

        return trainData;
    }

    /**
     * Returns the table list and column names used by getRawData under the keys DATATABLE,
     * VALUE_COL, COLTIME_VAL, RESID_COL and ISCONFMONITOR, along with the expression, display
     * name, units and resource type.
     */
    private Map<String, Object> getAttributeDetails(Long attributeID, HashMap<String, Object> resourceInfo, Long startTime, Long endTime)
    {
        // Index 0 is the data table, 1 the resource id column, 2 the value column, 3 the
        // collection time column, 5 the attribute id column and 6 the expression.
        String[] attributeExtDetails = DBUtil.getAttributeExtDetails(attributeID.toString());

        Map<String, Object> attributeDetails = new HashMap<String, Object>();
        ArrayList<String> rawTableNames = new ArrayList<String>();
        String tableName = attributeExtDetails[0];
        String valueColumn = attributeExtDetails[2];
        String expression = attributeExtDetails[6];
        attributeDetails.put("RESID_COL", attributeExtDetails[1]);
        attributeDetails.put("COLTIME_VAL", attributeExtDetails[3]);
        attributeDetails.put("ATTID_COL", attributeExtDetails[5]);
        attributeDetails.put("EXPRESSION", expression);
        attributeDetails.put("DISPLAYNAME", resourceInfo.get("ATTRIBUTENAME"));
        String units = (String)resourceInfo.get("UNITS");
        String resourceType = (String)resourceInfo.get("ATTRIBUTE_RESOURCETYPE");
        attributeDetails.put("UNITS", units != null ? units : "");
        attributeDetails.put("RESOURCETYPE", resourceType);

        boolean isConfMonitor = ConfMonitorConfiguration.getInstance().isConfMonitor(resourceType);
        attributeDetails.put("ISCONFMONITOR", isConfMonitor);

        // Conf monitor data is spread over prefixed tables chosen by time window; other monitors
        // read the one table from the attribute details.
        if(isConfMonitor)
        {
            // Response time on AM_ManagedObjectData is stored in that table directly, so it is
            // read there with fixed column names instead of through prefix tables.
            if(tableName.equals("AM_ManagedObjectData") && valueColumn.equalsIgnoreCase("RESPONSETIME"))
            {
                rawTableNames.add(tableName);
                attributeDetails.put("RESID_COL", "RESOURCEID");
                attributeDetails.put("VALUE_COL", "RESPONSETIME");
                attributeDetails.put("ATTID_COL", "-1");
                valueColumn = "responsetime";
            }
            else
            {
                HashMap prefixVsTableListMap = ConfMonitorUtil.getInstance().getTablesForAttribute(attributeID.toString(), startTime, endTime);

                // Uses the table list of the first prefix whose attribute list contains the value
                // column; if no prefix matches, the list stays empty and getRawData finds no data.
                for (Iterator iterator = prefixVsTableListMap.keySet().iterator(); iterator.hasNext(); ) {
                    String tablePrefix = (String) iterator.next();
                    ArrayList attListInPrefixTables = ConfMonitorUtil.getInstance().getAttlistForPrefix(tablePrefix);
                    AMLog.debug("attListInPrefixTables :::::::" + attListInPrefixTables + "\ttablePrefix" + tablePrefix);
                    if (attListInPrefixTables.contains(valueColumn)) {
                        rawTableNames = (ArrayList<String>) prefixVsTableListMap.get(tablePrefix);
                        break;
                    }
                }
                // The value column is wrapped in the conf monitor special character and the
                // attribute's expression is appended, giving the select expression used in the raw
                // data query.
                valueColumn = ConfMonitorUtil.getSpecialCharToAppend() + valueColumn + ConfMonitorUtil.getSpecialCharToAppend() + expression;
                attributeDetails.put("VALUE_COL", valueColumn);
            }
        }
        else
        {
            attributeDetails.put("VALUE_COL", valueColumn);
            rawTableNames.add(tableName);
        }
        AMLog.debug("rawTableNames:::"+rawTableNames);
        attributeDetails.put("DATATABLE", rawTableNames);
        return attributeDetails;
    }
    
    /**
     * Zips the model output folder into the backup folder, gzips that zip into a ".zip.gz" file,
     * deletes the intermediate zip and returns only the gzip file name, not its path.
     */
    public String compressAnomalyModelDataForFailOver()
    {
        String backupDirectory = ZLabsAnomalyConstants.ML_DATA_FOLDER + File.separator + "backup";
        String modelDirectory = ZLabsAnomalyConstants.ML_DATA_FOLDER + File.separator + "output";
        File backupFolder = new File(backupDirectory);

        // The backup folder is created one level deep if missing; the result of mkdir is not
        // checked.
        if(!backupFolder.exists()){
            backupFolder.mkdir();
        }

        String fileName = getFileName("MLData");
        String zipFileName = fileName + ".zip";
        String gzipFileName = fileName + ".zip.gz";
        String zipRelativePath = backupDirectory + File.separator + zipFileName;
        String gzipRelativePath = backupDirectory + File.separator + gzipFileName;
        FileInputStream in  = null;
        GZIPOutputStream gzOut = null;

        try
        {
            try
            {
                // Zip failures are rethrown with ANOMALY_ZIP_CREATION_ERROR before any gzip file
                // is opened.
                FileUtils.zipFolder(modelDirectory, zipRelativePath);
            }
            catch (MLException e)
            {
                throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ZIP_CREATION_ERROR, e);
            }

            gzOut = new GZIPOutputStream(new FileOutputStream(gzipRelativePath));

            in  = new FileInputStream(zipRelativePath);

            byte buf[] = new byte[1024];

            int len;

            // Copies the zip into the gzip stream in 1024-byte chunks; finish writes the gzip
            // trailer before the stream is closed.
            while (( len = in.read(buf)) > 0) {

                gzOut.write(buf, 0, len);
            }
            gzOut.finish();
        }
        catch ( IOException e )
        {
           e.printStackTrace();
           throw new AnomalyRuntimeException(AnomalyErrorCode.ANOMALY_ZIP_CREATION_ERROR, e);
        }
        finally
        {
            // Both streams are closed separately so a failure closing one still lets the other
            // close, and the temporary zip is deleted whether or not compression succeeded.
            try{
                if ( in  != null )
                in.close();
            }
            catch (IOException io)
            {
            	io.printStackTrace();
            }
            try{
                if ( gzOut != null )
                gzOut.close();
            }
            catch(IOException io)
            {
            	io.printStackTrace();
            }
            new File(zipRelativePath).delete();
        }
        return gzipFileName;
    }
    
    /**
     * Builds prefix, month abbreviation, day, year, hour, minute and second joined by underscores,
     * with no zero padding, so a minute of 7 appears as "7"; two calls within the same second give
     * the same name.
     */
    public String getFileName(String prefix)
    {
        String[] months =
        { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

        Calendar rightNow = Calendar.getInstance();
        String uniqueTimeStr = months[rightNow.get(Calendar.MONTH)] + "_" + rightNow.get(Calendar.DAY_OF_MONTH) + "_" + rightNow.get(Calendar.YEAR) + "_" + rightNow.get(Calendar.HOUR_OF_DAY) + "_" + rightNow.get(Calendar.MINUTE) + "_" + rightNow.get(Calendar.SECOND);
        StringBuilder fileName = new StringBuilder();
        fileName.append(prefix).append("_").append(uniqueTimeStr);
        return fileName.toString();

    }

    /**
     * Loads every univariate mapping (type 0) through CACHE_ALL and puts each into the model cache
     * and threshold entries, so later lookups can be answered from memory without a database
     * query.
     */
    public void cacheAnomalyData() {
        ArrayList<AnomalyResourceMapperObject> resourceModelList = new ArrayList<>();
        AnomalyResourceMapperObject.Builder builder = new AnomalyResourceMapperObject.Builder().setList(resourceModelList).setType(0);
        builder.build(AnomalyConstants.OPERATIONS.CACHE_ALL);
        AMLog.info("inside cacheAnomalyData ::" + resourceModelList);
        for(AnomalyResourceMapperObject mapperObj : resourceModelList){
    		String modelKey = mapperObj.getModelId();
            Long resourceId = mapperObj.getResourceId();
            Long attributeId = mapperObj.getAttributeId();
            updateUniVariateCache(resourceId, attributeId, modelKey);
        }
        

    }
}
