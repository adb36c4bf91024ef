/*
 * Trains and queries a nearest-neighbour text classifier that stores each labelled text as a
 * unit-length vector scaled by 10000 and truncated to ints. createModel turns each training row
 * into such a vector under a key of the form id-label, writes the map (and, for the "default"
 * usecase, a per-word vector map) with KryoWrapper, zips and persists the model folder, and then
 * scores a holdout split with predict or template_category_predict. runModel loads those files,
 * builds each query's vector the same way, and labels it by an exact-duplicate check, a similarity
 * threshold, or a vote among the most similar stored vectors picked with findKthLargest. The
 * "default" usecase reads semicolon rows and votes label "1" against everything else; other
 * usecases read JSON lines and vote on the category held in the field named after the usecase.
 * Both stop word lists are loaded once by the static block and shared by training and querying.
 */
package com.norvatia.ml.algo.clustering.wvcsreopen;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.algo.clustering.wvcsagentprediction.QueryResult;
import com.norvatia.ml.nlp.keywordextraction.Keyword;
import com.norvatia.ml.nlp.textprocessor.TextProcessor;
import com.norvatia.ml.nlp.util.NLPUtils;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVCSReOpen {

	private static final Logger			LOGGER				= Logger.getLogger(WVCSReOpen.class.getName());
	/**
	 * Matches one ASCII punctuation character, so replacing it with a space splits "can't" into
	 * "can t" before tokenising.
	 */
	private static final String			PUNCTUATIONS		= "\\p{Punct}";
	public static final String			EMPTY_STRING		= "";
	public static final String			SPACE_DELIMITER		= " ";
	/**
	 * Filled once by the static block and used for the noun-phrase path of non-default usecases.
	 */
	protected static List<String>		stopWords;
	/**
	 * Filled once by the static block and used for the "default" usecase's word lists.
	 */
	protected static List<String>		reopen_approval_stopwords;
	protected static LinkedHashMap<String, double[]>		word2vec;
	/**
	 * createModel and runModel each keep their own vocabulary map, so a model's vocabulary file holds
	 * only the words of its own training calls.
	 */
	protected static LinkedHashMap<String, double[]> vocabMap = new LinkedHashMap<String, double[]>();

	static {
		// If either file fails to load, the error is logged and that list (and any list after it)
		// stays null.
		try {
			stopWords = initializeStopWords();
			reopen_approval_stopwords = initialize_reopen_approval_StopWords();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}


	public static JSONObject createModel(ModelKey modelKey, WVCSData data, WVCSNLPParameters wvcsParams) throws MLException, IOException {

		Long startTime=System.currentTimeMillis();
		FileStorageHandler impl = FileStorageHandler.getImplementation();

		// The map and vocabulary files are written into this folder, and the whole folder is later
		// zipped to modelDir + ".zip" for persistence.
		String modelDir = MLFiles.getModelFolderPath(modelKey.getModelId() + File.separator + FileUtils.Filename.MODEL_DIR.getName());
		String mapPath = modelDir + File.separator + FileUtils.Filename.MAPMODEL.getName();
		String vocabPath = modelDir + File.separator + FileUtils.Filename.VOCABMAP.getName();

		HashMap<String,int[]> existingModel=null;
		HashMap<String, double[]> existingVocabMap=null;

		// A failed fetch or read of the stored model during UPDATE fails the call, so the stored model
		// is never replaced by one built from this file alone. Only other usecases may lack the
		// vocabulary file: that failure is logged and the stored map is merged without it.
		try {
			// The stored zip is unpacked into the same folder that the new files are written to
			// below, so the merge starts from the stored contents.
			if (data.getMethod() == Method.UPDATE) {
				impl.fetchModel(modelKey.getModelId(), modelKey.getZUID());
				FileUtils.unzipFolder(modelDir+".zip", modelDir);
				existingModel=(HashMap<String, int[]>) KryoWrapper.fileToObject(mapPath,HashMap.class);
				existingVocabMap= (HashMap<String, double[]>) KryoWrapper.fileToObject(vocabPath,HashMap.class);
			}
		}catch (MLException e) {
			if (existingModel == null || wvcsParams.getUsecaseName().equals("default")) {
				throw e;
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		int recordCount = 0;
		HashMap<String, int[]> model = new HashMap<String, int[]>();
		// Starts empty; the scoring method moves held-out entries into it.
		HashMap<String, int[]> testmodel = new HashMap<String, int[]>();
		LinkedHashMap<String, double[]> vocabMap = new LinkedHashMap<String, double[]>();
		double accuracy = 0;

		if(FileUtils.isExist(data.getFilePath())) {

			// Default rows have the form label;description, and only the first two fields are
			// read, so "1;late;again" trains on "late".
			if (wvcsParams.getUsecaseName().equals("default")) {

				BufferedReader br = new BufferedReader(new FileReader(data.getFilePath()));
				// The first line is treated as a header and dropped when the data says column
				// names are present.
				if(data.getColumnNameSpecified()) {
					br.readLine();
				}

				String row = null;
				String label = null;
				String description = null;
				String label_key = null;

				int iterator= existingModel != null ? existingModel.size() : 0;

				while ((row = br.readLine()) != null) {

					if (!row.isEmpty()) {

						try{
							// A row with no semicolon has no second field, so the index error is
							// caught below and the row is skipped.
							String[] stringSplits = row.split(";");

							label = stringSplits[0];
							description = stringSplits[1];

							List<String> descWords = new ArrayList<>();

							if (description != null) {
								// Text is cleaned, punctuation becomes spaces, and the lowercased
								// text is split on single spaces, so runs of spaces yield empty
								// tokens.
								description = NLPUtils.cleanText(description).replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
								String[] splits = description.toLowerCase().split(" ");

								for (String s : splits) {
									descWords.add(s);
								}
								if (description != null && !description.isEmpty()) {

									description = removeStopwords(descWords, reopen_approval_stopwords);

									// When every word is a stop word, words longer than two
									// characters are kept instead, so a row of only stop words
									// still gives some text.
									if (description == null || description.isEmpty()) {
										for (String s : splits) {
											if (s.length() > 2) {
												description = description + s + " ";
											}
										}
									}

									// Lemmas replace the words, and runModel lemmatises queries in
									// the same way, so both sides use the same word forms.
									TextProcessor textprocessor = TextProcessor.setText(description.trim()).doLemmatization().process();
									String[] lemmas = textprocessor.getLemmas();
									StringBuilder sb = new StringBuilder();
									for (String lemma : lemmas) {
										sb.append(lemma);
										sb.append(SPACE_DELIMITER);
									}
									description = sb.toString().trim();

								}
								if (description != null && !description.isEmpty()) {
									// Each lemma's own vector is stored, even a null one, so
									// runModel can later average per-word vectors for long
									// queries.
									String[] clean_splits = description.split(" ");
									for(String cs : clean_splits){
										double[] vocab_vec = Word2Vec50D.getVector(cs);
										vocabMap.put(cs, vocab_vec);
									}

									double[] kwVector = Word2Vec50D.getVector(description); // retrieving word2vec for the whole row
									if (kwVector != null) {

										// The counter only advances for rows that produced a
										// vector. On UPDATE it goes on from the stored map's
										// size, so new keys never repeat stored ones.
										iterator++;

										// Normalising and scaling by 10000 makes a vector like
										// (3,4) become (6000,8000), so the dot product of two
										// stored vectors is roughly the cosine times 1e8 and stays
										// far inside int range. A zero vector gives NaN
										// components, which the int cast turns into 0.
										double norm = 0;
										for (int i = 0; i < kwVector.length; i++) {
											norm = norm + (kwVector[i] * kwVector[i]);
										}
										norm = Math.sqrt(norm);

										int vec[] = new int[kwVector.length];
										for (int i = 0; i < vec.length; i++) {
											vec[i] = (int) ((kwVector[i] / norm) * 10000);
										}

										// Readers recover the label as the text after the first
										// hyphen.
										label_key = Integer.toString(iterator) + "-" + label;
										model.put(label_key, vec);
									}
								}
							}
						} catch(Exception e){
							// rows that cannot be parsed are skipped
						}
				}
			}

				br.close();

				int neighbours = wvcsParams.getNearestNeighbours();

				// putAll lets new entries win on equal keys, and the counter keeps default keys
				// from colliding with stored ones.
				if (existingModel != null) {
					existingModel.putAll(model);
					existingVocabMap.putAll(vocabMap);
					// Files are written before scoring because the scoring method removes held-out
					// entries from the map it is given.
					KryoWrapper.objectToFile(mapPath, existingModel);
					KryoWrapper.objectToFile(vocabPath, existingVocabMap);
					// The record count is taken before scoring, so it includes the entries later
					// held out.
					recordCount = existingModel.size();
					accuracy = predict(existingModel,testmodel,neighbours);

				} else {
					KryoWrapper.objectToFile(mapPath, model);
					KryoWrapper.objectToFile(vocabPath, vocabMap);
					recordCount = model.size();
					accuracy = predict(model,testmodel,neighbours);
				}

			} else {

				// Each line must be a JSON object with id, subject, description and the usecase
				// field; org.json's getString throws when a key is missing, and no per-row catch
				// exists here, so one bad line fails the whole training.
				try (BufferedReader br = new BufferedReader(new FileReader(data.getFilePath()))) {
					if(data.getColumnNameSpecified()) {
						br.readLine();
					}

					String row = null;

					String usecase = wvcsParams.getUsecaseName();

					while ((row = br.readLine()) != null) {

						JSONObject jobj = new JSONObject(row);
						String id = jobj.get("id").toString();
						String subject = jobj.getString("subject");
						String desc = jobj.getString("description");
						String category = jobj.getString(usecase);

						// Same key shape as the default branch. Hyphens in the id become underscores,
						// so the category is all the text after the first hyphen.
						String index = id.replace("-", "_")+"-"+category;

						String totalText = null;
						if (subject != null) {
							totalText = subject;
						}
						if (desc != null) {
							// Subject and description are joined with one space before noun
							// phrases are pulled out.
							totalText = totalText + " " + desc;
						}

						if (totalText != null) {

							LinkedList<String> keywords = null;
							String readyText = null;

							totalText = NLPUtils.cleanText(totalText).replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
							if (totalText != null) {
								// Only noun phrases are kept as keywords, so words outside them do
								// not reach the vector.
								keywords = Keyword.extractAllNounPhrases(totalText);
							}
							if (keywords != null) {
								readyText = removeStopwords(keywords, stopWords);
								if (readyText == null || readyText.isEmpty()) {
									for (String s : keywords) {
										if (s.length() > 2) {
											readyText = readyText + s + " ";
										}
									}
								}
							}

							if (readyText != null && !readyText.isEmpty()) {
								// This branch writes no per-word vocabulary, so runModel always
								// uses the whole-text vector for these usecases.
								double[] kwVector = Word2Vec50D.getVector(readyText.trim()); // retrieving word2vec for the whole row
								if (kwVector != null) {

									double norm = 0;
									for (int i = 0; i < kwVector.length; i++) {
										norm = norm + (kwVector[i] * kwVector[i]);
									}
									norm = Math.sqrt(norm);
									int vec[] = new int[kwVector.length];
									for (int i = 0; i < vec.length; i++) {
										vec[i] = (int) ((kwVector[i] / norm) * 10000);
									}

									model.put(index, vec);
								}
							}
						}
					}

				}
				int neighbours = wvcsParams.getNearestNeighbours();
				// Because the key carries the category, the same id with a new category adds a
				// second entry instead of replacing the stored one.
				if (existingModel != null) {
					existingModel.putAll(model);
					KryoWrapper.objectToFile(mapPath, existingModel);
					recordCount = existingModel.size();
					accuracy = template_category_predict(existingModel,testmodel,neighbours);

				} else {
					KryoWrapper.objectToFile(mapPath, model);
					recordCount = model.size();
					accuracy = template_category_predict(model,testmodel,neighbours);

				}

			}
			String modelId = modelKey.getModelId();
			String userId = modelKey.getZUID();
			// Zipping happens after both files are written, so the persisted archive holds the
			// merged model.
			FileUtils.zipFolder(modelDir, modelDir+".zip");
			impl.persistModel(modelId, userId);
			Long endTime=System.currentTimeMillis();

			// Accuracy is the percentage from the scoring method, or -1 when nothing was held out.
			return new JSONObject().put("modelId", modelKey.getModelId()).put("recordCount", recordCount).put("Accuracy", accuracy).put("trainingTime", endTime - startTime);

		} else throw new MLException(StatusCode.BAD_REQUEST, "train data file not found", null);
	}


	/**
	 * Holds out every tenth entry, then labels each held-out vector by a vote among its nearest
	 * stored vectors and returns the percentage labelled correctly. The given map loses the
	 * held-out entries and testMap gains them.
	 */
	public static double predict(HashMap<String, int[]> map,HashMap<String, int[]> testMap,int neighbours) {

		double accuracy = 0;
		int count=0;
		HashMap<String,int[]> mapClone= new HashMap<>(map);

		// Iterating a copy lets entries be removed from map without a
		// ConcurrentModificationException. For 25 entries the 10th and 20th go to testMap and 23
		// stay.
		for(Map.Entry<String,int[]> entry : mapClone.entrySet()){
			count++;
			if(count%10==0){
				testMap.put(entry.getKey(),entry.getValue());
				map.remove(entry.getKey());
			}
		}

		// keySet and values() of the same unchanged HashMap iterate in the same order, so
		// cosineSims[i] belongs to entryKeyList.get(i).
		Set<String> entryKeySet = map.keySet();
		List<String> entryKeyList = new ArrayList<String>(entryKeySet.size());
		for (String s : entryKeySet) {
			entryKeyList.add(s);
		}

		int rowCount = map.size();
		int cosineSims[] = new int[rowCount];
		int testRecordCount = testMap.size();
		double correctRecords=0;

		for(Map.Entry<String,int[]> entry : testMap.entrySet()) {

			int kwVector[] = entry.getValue();
			Map<String, Integer> yetToSortNeighbours = new LinkedHashMap<String, Integer>();
			Map<String, Integer> sortedNeighbours = new LinkedHashMap<String, Integer>();
			int result_label = -1;
			int iter = 0;

			// Each dot product stays within about plus or minus 1e8, since both vectors have
			// components scaled from unit length.
			for (int res[] : map.values()) {
				try {
					int dotProduct = 0;
					for (int i = 0; i < kwVector.length; i++) {
						dotProduct = dotProduct + (kwVector[i] * res[i]);
					}
					cosineSims[iter] = dotProduct;
					iter++;
				} catch (Exception e) {
					cosineSims[iter] = 0;
					iter++;
				}
			}

			// findKthLargest reorders its argument in place. Working on a copy keeps cosineSims
			// aligned with entryKeyList.
			int copied[] = new int[rowCount];
			for (int j = 0; j < rowCount; j++) {
				copied[j] = cosineSims[j];
			}

			// The k-th largest similarity becomes the cutoff for which stored entries count as
			// neighbours.
			int nlargest = findKthLargest(copied, neighbours);
			int count_1 = 0;
			int count_0 = 0;

			// With a cutoff of 0, strict comparison drops zero-similarity entries, including
			// failed ones. Otherwise >= admits every tie, so more than k neighbours can vote.
			if (nlargest == 0) {
				for (int loopIter = rowCount; --loopIter >= 0; ) {
					int insideVal = cosineSims[loopIter];
					if (insideVal > nlargest) {
						yetToSortNeighbours.put(entryKeyList.get(loopIter), insideVal);
						// The label is the part after the first hyphen; anything other than "1"
						// counts as a vote for 0.
						if (entryKeyList.get(loopIter).split("-")[1].equals("1")) {
							count_1++;
						} else {
							count_0++;
						}
					}
				}
			} else {
				for (int loopIter = rowCount; --loopIter >= 0; ) {
					int insideVal = cosineSims[loopIter];
					if (insideVal >= nlargest) {
						yetToSortNeighbours.put(entryKeyList.get(loopIter), insideVal);
						if (entryKeyList.get(loopIter).split("-")[1].equals("1")) {
							count_1++;
						} else {
							count_0++;
						}
					}
				}
			}

			if(count_1>count_0){
				result_label = 1;
			} else {
				if (count_0 > count_1) {
					result_label = 0;
				}else {
					// On a tied vote the label of the single most similar neighbour decides.
					sortedNeighbours = yetToSortNeighbours.entrySet().stream()
							.sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).
									collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
											(e1, e2) -> e2, LinkedHashMap::new));
					result_label = Integer.parseInt(sortedNeighbours.keySet().toArray()[0].toString().split("-")[1]);
				}
			}

			if(result_label == Integer.parseInt(entry.getKey().split("-")[1])){
				correctRecords = correctRecords + 1;
			}
		}

		// With 2 held-out entries and 1 correct this gives 50.0; an empty testMap gives 0/0 = NaN,
		// reported as -1. Results are rounded to two decimals, so 66.666 becomes 66.67.
		accuracy=(correctRecords/testRecordCount) * 100;
		DecimalFormat df = new DecimalFormat("#.##");

		if (Double.isNaN(accuracy)) {
			return -1;
		} else {
			return Double.valueOf(df.format(accuracy));
		}

	}

	/**
	 * Same holdout split as predict, but votes over free-text categories instead of "1" against
	 * the rest. A held-out vector equal to a stored one of the same category counts as correct
	 * without voting.
	 */
	public static double template_category_predict(HashMap<String, int[]> map, HashMap<String, int[]> testMap, int neighbours) {

		double accuracy=0;
		int count=0;
		HashMap<String,int[]> mapClone= new HashMap<>(map);

		for(Map.Entry<String,int[]> entry : mapClone.entrySet()){
			count++;
			if(count%10==0){
				testMap.put(entry.getKey(),entry.getValue());
				map.remove(entry.getKey());
			}
		}

		Set<String> entryKeySet = map.keySet();
		List<String> entryKeyList = new ArrayList<String>(entryKeySet.size());
		for (String s : entryKeySet) {
			entryKeyList.add(s);
		}

		int rowCount = map.size();
		int cosineSims[] = new int[rowCount];
		int testRecordCount = testMap.size();
		double correctRecords = 0;

		for(Map.Entry<String,int[]> entry : testMap.entrySet()) {

			int flag = 0;
			int kwVector[] = entry.getValue();
			Map<String, Integer> yetToSortNeighbours = new LinkedHashMap<String, Integer>();
			Map<String, Integer> sortedNeighbours = new LinkedHashMap<String, Integer>();
			int iter = 0;

			for (int res[] : map.values()) {
				int dot_flag = 0;
				try {
					int dotProduct = 0;
					for (int i = 0; i < kwVector.length; i++) {
						dotProduct = dotProduct + (kwVector[i] * res[i]);
					}

					// A dot product above 95000000 means a cosine near 0.95 or more; the vectors
					// are then compared component by component. Only an identical vector with the
					// same category ends the scan and counts as correct; an identical one with
					// another category falls through to the vote.
					if (dotProduct > 95000000) {

						for (int k = 0; k < res.length; k++) {
							if (kwVector[k] != res[k]) {
								dot_flag = 1;
								break;
							}
						}

						if (dot_flag == 0) {
							// split with limit 2 keeps hyphens inside the category, so
							// "12-in-store" yields "in-store".
							if (entryKeyList.get(iter).split("-", 2)[1].equals(entry.getKey().split("-", 2)[1])) {
								correctRecords = correctRecords + 1;
								flag = 1;
								break;
							}
						}
					}
					cosineSims[iter] = dotProduct;
					iter++;
				} catch (Exception e) {
					cosineSims[iter] = 0;
					iter++;
				}
			}

			// After an early break the similarity array is only partly filled, which is why the
			// vote runs only when flag is still 0.
			if(flag == 0) {
				int copied[] = new int[rowCount];
				for (int j = 0; j < rowCount; j++) {
					copied[j] = cosineSims[j];
				}

				int nlargest = findKthLargest(copied, neighbours);

				if (nlargest == 0) {
					for (int loopIter = rowCount; --loopIter >= 0; ) {
						int insideVal = cosineSims[loopIter];
						if (insideVal > nlargest) {
							yetToSortNeighbours.put(entryKeyList.get(loopIter), insideVal);
						}
					}
				} else {
					for (int loopIter = rowCount; --loopIter >= 0; ) {
						int insideVal = cosineSims[loopIter];
						if (insideVal >= nlargest) {
							yetToSortNeighbours.put(entryKeyList.get(loopIter), insideVal);
						}
					}
				}

				sortedNeighbours = yetToSortNeighbours.entrySet().stream()
						.sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).
								collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
										(e1, e2) -> e2, LinkedHashMap::new));

				Map<String, Integer> categoryCountMap = new LinkedHashMap<String, Integer>();

				Map<String, Integer> sortedCategoryCountMap = new LinkedHashMap<String, Integer>();

				// Each neighbour adds one vote to its category.
				for (String s : sortedNeighbours.keySet()) {

					String category = s.split("-", 2)[1];

					if (categoryCountMap.containsKey(category)) {
						int counter = categoryCountMap.get(category);
						counter++;
						categoryCountMap.put(category, counter);
					} else {
						categoryCountMap.put(category, 1);
					}
				}
				// The stream sort is stable, so among categories with equal counts the one first
				// seen, meaning the one holding the most similar neighbour, comes first.
				sortedCategoryCountMap = categoryCountMap.entrySet().stream()
						.sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).
								collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
										(e1, e2) -> e2, LinkedHashMap::new));

				String predicted_value = sortedCategoryCountMap.keySet().toArray()[0].toString();
				if(predicted_value.equals(entry.getKey().split("-", 2)[1])){
					correctRecords = correctRecords + 1;
				}
			}
		}

		accuracy=(correctRecords/testRecordCount) * 100;
		DecimalFormat df = new DecimalFormat("#.##");

		if (Double.isNaN(accuracy)){
			return -1;
		} else {
			return Double.valueOf(df.format(accuracy));
		}
	}



	/**
	 * Labels each query line with the stored model and returns a JSON array holding one result
	 * object per query, followed by an object with the elapsed query time in milliseconds.
	 */
	public static QueryResponse runModel(WVCSData data, WVCSNLPParameters wvcsParams, String modelId) throws MLException, IOException {

		Long startTime=System.currentTimeMillis();

		List<String> queryList = data.getInputList();
		JSONArray resJSONArray = new JSONArray();

		if(data.getColumnNameSpecified()) {
			// Dropping the header removes the first element from the caller's list itself.
			queryList.remove(0);
		}

		int neighbours = wvcsParams.getNearestNeighbours();

		String mapModelPath = MLFiles.getModelModelFolderPath(modelId) + File.separator + FileUtils.Filename.MAPMODEL.getName();
		String vocabPath = MLFiles.getModelModelFolderPath(modelId) + File.separator + FileUtils.Filename.VOCABMAP.getName();

		HashMap<String, int[]> model = null;
		HashMap<String, double[]> vocabMap = null;

		model = (HashMap<String, int[]>) KryoWrapper.fileToObject(mapModelPath,HashMap.class);

		if (wvcsParams.getUsecaseName().equals("default")) {
			// Only the default usecase has a vocabulary file, since training writes one only for
			// that case.
			vocabMap = (HashMap<String, double[]>) KryoWrapper.fileToObject(vocabPath, HashMap.class);
		}

		Set<String> entryKeySet = model.keySet();
		List<String> entryKeyList = new ArrayList<String>(entryKeySet.size());
		for (String s : entryKeySet) {
			entryKeyList.add(s);
		}

		// The query vector length is taken from the first stored entry, so an empty model throws
		// here.
		int vectorDim = model.get(entryKeyList.get(0)).length;
		int rowCount = model.size();
		int cosineSims[] = new int[rowCount];
		String subject = null;
		String desc = null;

		for(String queryString : queryList) {
			String result_label = null;
			double confidence = 0;
			// flag set to 1 means the result is already decided (exact match or below threshold)
			// and the vote is skipped.
			int flag = 0;
			int cleantextLength = 0;

			JSONObject resultJSONObject = new JSONObject();
			Map<String, Integer> yetToSortNeighbours = new LinkedHashMap<String, Integer>();
			Map<String, Integer> sortedNeighbours = new LinkedHashMap<String, Integer>();

			String readyText = null;

			// kwVector set to null marks a query that produced no vector; such a query is answered
			// "UNKNOWN".
			int kwVector[] = new int[vectorDim];
			List <String> descWords = new ArrayList<>();

			if(queryString != null) {

				if (wvcsParams.getUsecaseName().equals("default")) {

					// Default queries get the same cleaning, stop word removal, fallback and
					// lemmatising as training rows.
					readyText = NLPUtils.cleanText(queryString).replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
					String[] splits = readyText.toLowerCase().split(" ");
					for (String s : splits) {
						descWords.add(s);
					}
					readyText = removeStopwords(descWords, reopen_approval_stopwords);
					if (readyText == null || readyText.isEmpty()) {
						for (String s : splits) {
							if (s.length() > 2) {
								readyText = readyText + s + " ";
							}
						}
					}
					if (readyText != null && !readyText.isEmpty()) {
						TextProcessor textprocessor = TextProcessor.setText(readyText.trim()).doLemmatization().process();
						String[] lemmas = textprocessor.getLemmas();
						StringBuilder sb = new StringBuilder();
						for (String lemma : lemmas) {
							sb.append(lemma);
							sb.append(SPACE_DELIMITER);
						}
						readyText = sb.toString().trim();
						// The number of lemmas is kept to choose how the query vector is built.
						cleantextLength = lemmas.length;
					}

				} else {
					// Non-default queries are JSON objects with subject and description, processed
					// like training rows.
					JSONObject jobj = new JSONObject(queryString);
					subject = jobj.getString("subject");
					desc = jobj.getString("description");

					String totalText = null;
					if (subject != null) {
						totalText = subject;
					}
					if (desc != null) {
						totalText = totalText + " " + desc;
					}

					if (totalText != null) {

						LinkedList<String> keywords = null;

						totalText = NLPUtils.cleanText(totalText).replaceAll(PUNCTUATIONS, SPACE_DELIMITER);
						if (totalText != null) {
							keywords = Keyword.extractAllNounPhrases(totalText);
						}
						if (keywords != null) {
							readyText = removeStopwords(keywords, stopWords);
							if (readyText == null || readyText.isEmpty()) {
								for (String s : keywords) {
									if (s.length() > 2) {
										readyText = readyText + s + " ";
									}
								}
							}
						}
					} else {
						kwVector = null;
					}
				}
			} else {
				kwVector = null;
			}

			if(readyText != null && !readyText.isEmpty()) {

				double kwVec[] = null;

				// For the default usecase, a query with more lemmas than the configured length, or
				// any query when the vocabulary flag is set, is vectorised by averaging the stored
				// vectors of its words. For example, with a length of 2, "order not receive" (3
				// lemmas) is averaged while "refund" uses the whole-text vector.
				if (wvcsParams.getUsecaseName().equals("default") && (wvcsParams.getCleantextLength() < cleantextLength || wvcsParams.getVocabMap())) {
					String words[] = readyText.split("\\s+");
					LinkedList<double[]> vectors = new LinkedList<double[]>();
					for (String word : words) {
						word = word.trim().toLowerCase();
						double[] vector = vocabMap.get(word);
						if (vector != null) {
							vectors.add(vector);
						}
					}
					// Words missing from the vocabulary are skipped; if none are found the query
					// becomes "UNKNOWN".
					if (vectors.size() == 0) {
						kwVec = null;
					} else if (vectors.size() == 1) {
						kwVec = vectors.get(0);
					} else {
						kwVec = MathUtils.vectorAvg(vectors);
					}
				} else {
					kwVec = Word2Vec50D.getVector(readyText);
				}
				if(kwVec != null) {

					double norm = 0;
					for (int i = 0; i < kwVec.length; i++) {
						norm = norm + (kwVec[i] * kwVec[i]);
					}
					norm = Math.sqrt(norm);

					// The scaling matches training, so dot products again approximate the cosine
					// times 1e8; the loop runs to the model's vector length and reads that many
					// query components.
					for (int i = 0; i < kwVector.length; i++) {
						kwVector[i] = (int) ((kwVec[i] / norm) * 10000);
					}
				}
				else{
					kwVector=null;
				}

			}else {
				kwVector=null;
			}

			if(kwVector!=null) {

				int iter = 0;

				for (int res[] : model.values()) {
					int dot_flag = 0;
					try {
						int dotProduct = 0;

						for (int i = 0; i < kwVector.length; i++) {
							dotProduct = dotProduct + (kwVector[i] * res[i]);
						}

						// Above 93000000 (cosine near 0.93) the vectors are compared component by
						// component; the first identical stored vector sets the result with
						// confidence 100. The loop does not stop, so every similarity is still
						// filled.
						if (dotProduct > 93000000) {

							for (int k = 0; k < res.length; k++) {
								if (kwVector[k] != res[k]) {
									dot_flag = 1;
									break;
								}
							}

							if (dot_flag == 0) {
								if (!resultJSONObject.has("Result")) {
									resultJSONObject.put("Result", entryKeyList.get(iter).split("-", 2)[1]);
								}
								confidence = 100;
								flag = 1;
							}
						}

						cosineSims[iter] = dotProduct;
						iter++;
					} catch (Exception e) {
						cosineSims[iter] = 0;
						iter++;
					}
				}

				int copied[] = new int[rowCount];
				for (int j = 0; j < rowCount; j++) {
					copied[j] = cosineSims[j];
				}

				// Both calls use the same copy; quickselect's answer does not depend on the order
				// left by the first call.
				int nlargest = findKthLargest(copied, neighbours);

				int qualifier_value = findKthLargest(copied, 1);
				// If even the best similarity is below the threshold times 1e8 (0.6 gives
				// 60000000), the result is "UNKNOWN", replacing any exact-match result already
				// set.
				if (qualifier_value<wvcsParams.getDistanceThreshold()*1E8){
					resultJSONObject.put("Result", "UNKNOWN");
					flag = 1;
				}

				if (wvcsParams.getUsecaseName().equals("default")) {
					if (flag == 0) {
						int count_1 = 0;
						int count_0 = 0;

						if (nlargest == 0) {
							for (int loopIter = rowCount; --loopIter >= 0; ) {
								int insideVal = cosineSims[loopIter];
								if (insideVal > nlargest) {
									yetToSortNeighbours.put(entryKeyList.get(loopIter), insideVal);
									if (entryKeyList.get(loopIter).split("-")[1].equals("1")) {
										count_1++;
									} else {
										count_0++;
									}
								}
							}
						} else {
							for (int loopIter = rowCount; --loopIter >= 0; ) {
								int insideVal = cosineSims[loopIter];
								if (insideVal >= nlargest) {
									yetToSortNeighbours.put(entryKeyList.get(loopIter), insideVal);
									if (entryKeyList.get(loopIter).split("-")[1].equals("1")) {
										count_1++;
									} else {
										count_0++;
									}
								}
							}
						}

						// Confidence is the winning share of k, so 4 of 5 votes for "1" gives 80.
						if (count_1 > count_0) {
							result_label = "1";
							confidence = (count_1 * 1.0 / neighbours) * 100;
						} else {
							if (count_0 > count_1) {
								result_label = "0";
								confidence = (count_0 * 1.0 / neighbours) * 100;
							} else {
								sortedNeighbours = yetToSortNeighbours.entrySet().stream()
										.sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).
												collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
														(e1, e2) -> e2, LinkedHashMap::new));
								result_label = sortedNeighbours.keySet().toArray()[0].toString().split("-")[1];
								// A tied vote takes the most similar neighbour's label and reports
								// 50.
								confidence = 50;
							}
						}
						resultJSONObject.put("Result", result_label);
					}
					// Confidence is added as a formatted string even for decided results: 100
					// after an exact match, or the value last set after the threshold rule.
					DecimalFormat df = new DecimalFormat("#.##");
					resultJSONObject.put("Confidence", df.format(confidence));

					resJSONArray.put(resultJSONObject);
				}

				else{

					// Non-default results carry only a category, with no confidence.
					if(flag == 0) {

						if (nlargest == 0) {
							for (int loopIter = rowCount; --loopIter >= 0; ) {
								int insideVal = cosineSims[loopIter];
								if (insideVal > nlargest) {
									yetToSortNeighbours.put(entryKeyList.get(loopIter), insideVal);
								}
							}
						} else {
							for (int loopIter = rowCount; --loopIter >= 0; ) {
								int insideVal = cosineSims[loopIter];
								if (insideVal >= nlargest) {
									yetToSortNeighbours.put(entryKeyList.get(loopIter), insideVal);
								}
							}
						}

						sortedNeighbours = yetToSortNeighbours.entrySet().stream()
								.sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).
										collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
												(e1, e2) -> e2, LinkedHashMap::new));

						Map<String, Integer> categoryCountMap = new LinkedHashMap<String, Integer>();

						Map<String, Integer> sortedCategoryCountMap = new LinkedHashMap<String, Integer>();

						for (String s : sortedNeighbours.keySet()) {

							String category = s.split("-", 2)[1];

							if (categoryCountMap.containsKey(category)) {
								int count = categoryCountMap.get(category);
								count++;
								categoryCountMap.put(category, count);
							} else {
								categoryCountMap.put(category, 1);
							}
						}
						sortedCategoryCountMap = categoryCountMap.entrySet().stream()
								.sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).
										collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
												(e1, e2) -> e2, LinkedHashMap::new));

						resultJSONObject.put("Result", sortedCategoryCountMap.keySet().toArray()[0].toString());

					}

					resJSONArray.put(resultJSONObject);
				}

			}

			else{
				// Queries that yielded no vector still get an entry, so result objects stay in
				// query order.
				resultJSONObject.put("Result","UNKNOWN");
				resJSONArray.put(resultJSONObject);
			}
		}
		Long endTime=System.currentTimeMillis();
		JSONObject time = new JSONObject();
		time.put("queryTime",endTime - startTime);
		// The timing object is always the last element of the array.
		resJSONArray.put(time);
		String result = resJSONArray.toString();

		QueryResult queryResult = new QueryResult();
		queryResult.setResultString(result);

		return queryResult;
	}


	/**
	 * Quickselect for the k-th largest value: it looks for the value that would sit at index
	 * length - k in ascending order and narrows toward it after each partition. It reorders nums
	 * in place. For [5,1,4] with k = 1 the target index is 2 and the result is 5. On an empty
	 * array the loop is skipped and nums[0] throws.
	 */
	public static int findKthLargest(int[] nums, int k) {
		int start = 0;
		int end = nums.length - 1;
		int index = nums.length - k;
		while (start < end) {
			int pivot = partition(nums, start, end);
			if (pivot < index)
				start = pivot + 1;
			else if (pivot > index) end = pivot - 1;
			else return nums[pivot];
		}
		return nums[start];
	}

	/**
	 * Uses nums[start] as the pivot, moves values no larger than it to the left and larger values
	 * to the right, then swaps the pivot into its final place and returns that index. For
	 * [3,1,4,2] the swap gives [3,1,2,4], and placing the pivot gives [2,1,3,4] with index 2.
	 */
	private static int partition(int[] nums, int start, int end) {
		int pivot = start;
		while (start <= end) {
			while (start <= end && nums[start] <= nums[pivot])
				start++;
			while (start <= end && nums[end] > nums[pivot])
				end--;
			if (start > end)
				break;

			int temp = nums[start];
			nums[start] = nums[end];
			nums[end] = temp;
		}
		int temp = nums[end];
		nums[end] = nums[pivot];
		nums[pivot] = temp;
		return end;
	}


	/**
	 * Reads one stop word per line from the resource folder, keeping each line as it is.
	 */
	public static List<String> initializeStopWords() throws IOException {

		String stopwordPath = MLFiles.getResourceDirPath() + File.separator + "stopwords" + File.separator + "stopwords.txt";
		File stopwordFile = new File(stopwordPath);

		List<String> stopwordList = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new FileReader(stopwordFile));

		String line = null;

		while ((line = br.readLine()) != null) {
			stopwordList.add(line);
		}
		br.close();
		return stopwordList;
	}

	/**
	 * Same format as the general list, read from the reopen-specific file.
	 */
	public static List<String> initialize_reopen_approval_StopWords() throws IOException {

		String stopwordPath = MLFiles.getResourceDirPath() + File.separator + "stopwords" + File.separator + "stopwords_reopen.txt";
		File stopwordFile = new File(stopwordPath);

		List<String> stopwordList = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new FileReader(stopwordFile));

		String line = null;

		while ((line = br.readLine()) != null) {
			stopwordList.add(line);
		}
		br.close();
		return stopwordList;
	}

	/**
	 * Matches are exact and case-sensitive, with a linear search of the list per word. The kept
	 * words are joined by spaces and trimmed, so when every word is removed the result is an empty
	 * string, never null.
	 */
	public static String removeStopwords(List<String> text, List<String> stopwordList) {
		StringBuilder sb = new StringBuilder();
		for (String s : text) {
			if (stopwordList.contains(s)) {
				continue;
			} else {
				sb.append(s + " ");
			}
		}
		return sb.toString().trim();
	}

}
