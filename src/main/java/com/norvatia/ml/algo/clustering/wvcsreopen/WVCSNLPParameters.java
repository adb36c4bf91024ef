/*
 * Holds six named algorithm settings with defaults, checks each value in its setter, and
 * serializes them back to JSON. The static map links each setting's key to a lambda that parses a
 * string and calls the matching setter. The JSON constructor passes that map to the inherited
 * setCustomAlgorithmParamValues, and toJSON writes every field under the same keys.
 */
package com.norvatia.ml.algo.clustering.wvcsreopen;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WVCSNLPParameters extends AlgorithmParameters {
    /**
     * These key strings are used in three places: the setter map, the JSON output and some error
     * messages, so renaming one changes all three.
     */
    public static final String NEAREST_NEIGHBOURS = "nearestNeighbours";
    public static final String TRAIN_COLUMNS = "trainColumns";
    public static final String USECASE_NAME = "usecaseName";
    public static final String DISTANCE_THRESHOLD = "distanceThreshold";
    public static final String VOCAB_MAP = "vocabMap";
    public static final String CLEANTEXT_LENGTH = "cleantextLength";

    /**
     * These defaults stay in effect for any setting that no setter call replaces.
     */
    private int nearestNeighbours= 15;
    private String trainColumns= "LABEL,DESCRIPTION";
    private String usecaseName= "reopen";

    private double distanceThreshold= 0.7;
    private boolean vocabMap= true;
    private int cleantextLength= 5;

    /**
     * Maps each parameter key to a setter that takes its value as a string;
     * Collections.unmodifiableMap makes the published map read-only.
     */
    public static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
    static {
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap= new HashMap<>(6);

        // Each lambda casts its target to WVCSNLPParameters, so applying it to another
        // AlgorithmParameters subtype throws ClassCastException. Integer.parseInt throws
        // NumberFormatException on text such as "15.0".
        tempReferenceMap.put(NEAREST_NEIGHBOURS, (algoParams, value) -> ((WVCSNLPParameters) algoParams).setNearestNeighbours(Integer.parseInt(value)));
        tempReferenceMap.put(TRAIN_COLUMNS, (algoParams, value) -> ((WVCSNLPParameters) algoParams).setTrainColumns(value));
        tempReferenceMap.put(USECASE_NAME, (algoParams, value) -> ((WVCSNLPParameters) algoParams).setUsecaseName(value));
        tempReferenceMap.put(DISTANCE_THRESHOLD, (algoParams, value) -> ((WVCSNLPParameters) algoParams).setDistanceThreshold(Double.parseDouble(value)));
        // Boolean.parseBoolean never throws: only "true", in any letter case, gives true, and
        // every other string, such as "yes", gives false.
        tempReferenceMap.put(VOCAB_MAP, (algoParams, value) -> ((WVCSNLPParameters) algoParams).setVocabMap(Boolean.parseBoolean(value)));
        tempReferenceMap.put(CLEANTEXT_LENGTH, (algoParams, value) -> ((WVCSNLPParameters) algoParams).setCleantextLength(Integer.parseInt(value)));

        PARAMS_SETTER_MAP= Collections.unmodifiableMap(tempReferenceMap);
    }

    /**
     * Builds an instance that holds only the field defaults.
     */
    public WVCSNLPParameters() {}

    /**
     * This constructor is used to parse all specific parameters and decorate a specific class with it
     *
     * @param algorithmParamsJson JSON containing all algorithm specific params
     * @throws MLException In case of invalid data, errors out
     */
    public WVCSNLPParameters(JSONObject algorithmParamsJson) throws MLException {
        // The PARAMS_SETTER_MAP passed here supplies the key names and setter lambdas this call
        // uses.
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public int getNearestNeighbours() {
        return nearestNeighbours;
    }

    public void setNearestNeighbours(int nearestNeighbours) throws MLException {
        // The value is stored only when Utils.NON_ZERO_INTEGER accepts it; a rejected value throws
        // and leaves the current value unchanged.
        if(Utils.NON_ZERO_INTEGER.test(nearestNeighbours))
            this.nearestNeighbours= nearestNeighbours;
        else
            throw new MLException(StatusCode.BAD_REQUEST, NEAREST_NEIGHBOURS+" value should be greater than 0", null);
    }

    public String getTrainColumns() {
        return trainColumns;
    }

    /**
     * Any string that Utils.hasValue accepts is stored as given, for example "LABEL,DESCRIPTION",
     * with no splitting on commas.
     */
    public void setTrainColumns(String trainColumns) throws MLException {
        if(Utils.hasValue(trainColumns))
            this.trainColumns= trainColumns;
        else
            throw new MLException(StatusCode.BAD_REQUEST, TRAIN_COLUMNS+" value should be greater than 1 column", null);
    }

    public String getUsecaseName() {
        return usecaseName;
    }

    public void setUsecaseName(String usecaseName) throws MLException {
        if(Utils.hasValue(usecaseName))
            this.usecaseName= usecaseName;
        else
            throw new MLException(StatusCode.BAD_REQUEST, USECASE_NAME + " value should not be null", null);
    }

    public double getDistanceThreshold() {
        return distanceThreshold;
    }

    /**
     * As in the other setters, a rejected value throws MLException with BAD_REQUEST and the field
     * keeps its value.
     */
    public void setDistanceThreshold(double distance_threshold) throws MLException {
        if(Utils.NON_ZERO_DOUBLE.test(distance_threshold))
            distanceThreshold= distance_threshold;
        else
            throw new MLException(StatusCode.BAD_REQUEST, "distance_threshold value should not be 0", null);
    }

    public boolean getVocabMap() {
        return vocabMap;
    }

    public void setVocabMap(boolean vocabMap) throws MLException {
        if (Utils.hasValue(String.valueOf(vocabMap)))
            this.vocabMap= vocabMap;
        else
            throw new MLException(StatusCode.BAD_REQUEST, VOCAB_MAP + " value should not be null", null);
    }

    public int getCleantextLength() {
        return cleantextLength;
    }

    public void setCleantextLength(int cleantextLength) throws MLException {
        if(Utils.NON_ZERO_INTEGER.test(cleantextLength))
            this.cleantextLength= cleantextLength;
        else
            throw new MLException(StatusCode.BAD_REQUEST, CLEANTEXT_LENGTH+" value should be greater than 0", null);
    }

    /**
     * Returns the key set of the unmodifiable map, so this view cannot be changed either.
     */
    public static Set<String> getParametersName() {
        return PARAMS_SETTER_MAP.keySet();
    }

    public JSONObject toJSON() {
        JSONObject algoParams = new JSONObject();
        // Numbers and the boolean are stored as strings, the same form the setter lambdas parse.
        // For example, 0.7 is written as "0.7", and Double.parseDouble reads it back as 0.7.
        algoParams.put(NEAREST_NEIGHBOURS, String.valueOf(nearestNeighbours));
        algoParams.put(TRAIN_COLUMNS, trainColumns);
        algoParams.put(USECASE_NAME, usecaseName);
        algoParams.put(DISTANCE_THRESHOLD, String.valueOf(distanceThreshold));
        algoParams.put(VOCAB_MAP, String.valueOf(vocabMap));
        algoParams.put(CLEANTEXT_LENGTH, String.valueOf(cleantextLength));

        return algoParams;
    }

    @Override
    public String toString() {
        // Uses the JSON form, so the text shows the same six keys.
        return toJSON().toString();
    }
}
