package com.norvatia.ml.nlp.util;

import java.io.IOException;
import java.io.InputStream;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTagFormat;
import opennlp.tools.postag.POSTaggerME;

/**
 * Text clean-up and the steps that TextProcessor and Keyword share: whitespace tokens and Penn POS
 * tags from the OpenNLP English model (en-pos-maxent.bin on the classpath, loaded once).
 */
public class NLPUtils {

	private static POSTaggerME tagger;

	public static String cleanText(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}

	public static String[] tokenize(String text) {
		String trimmed = text.trim();
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	public static synchronized String[] posTag(String[] tokens) throws IOException {
		if (tagger == null) {
			try (InputStream in = NLPUtils.class.getResourceAsStream("/en-pos-maxent.bin")) {
				tagger = new POSTaggerME(new POSModel(in), POSTagFormat.PENN);
			}
		}
		return tagger.tag(tokens);
	}
}
