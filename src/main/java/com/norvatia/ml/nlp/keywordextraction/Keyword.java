package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.nlp.util.NLPUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.util.Span;

public class Keyword {

	private static ChunkerME chunker;

	/**
	 * The noun phrases of the text in text order, each as its tokens joined by one space; the
	 * chunker is OpenNLP's English model (en-chunker.bin on the classpath, loaded once).
	 */
	public static synchronized LinkedList<String> extractAllNounPhrases(String text) throws IOException {
		if (chunker == null) {
			try (InputStream in = Keyword.class.getResourceAsStream("/en-chunker.bin")) {
				chunker = new ChunkerME(new ChunkerModel(in));
			}
		}
		String[] tokens = NLPUtils.tokenize(text);
		LinkedList<String> nounPhrases = new LinkedList<String>();
		for (Span span : chunker.chunkAsSpans(tokens, NLPUtils.posTag(tokens))) {
			if (span.getType().equals("NP")) {
				nounPhrases.add(String.join(" ", Arrays.copyOfRange(tokens, span.getStart(), span.getEnd())));
			}
		}
		return nounPhrases;
	}
}
