package com.norvatia.ml.nlp.textprocessor;

import com.norvatia.ml.nlp.util.NLPUtils;

import java.io.IOException;
import java.util.List;

import morfologik.stemming.Dictionary;
import morfologik.stemming.DictionaryLookup;
import morfologik.stemming.WordData;

/**
 * Builder-style: setText(text).doLemmatization().process().getLemmas(). Tokens are split on
 * whitespace; a lemma is the stem of the English dictionary entry whose tag is the token's Penn
 * tag, else of its first entry, else the token itself.
 */
public class TextProcessor {

	private static DictionaryLookup dictionary;

	private final String[] tokens;
	private boolean lemmatize;
	private String[] lemmas;

	private TextProcessor(String text) {
		tokens = NLPUtils.tokenize(text);
		lemmas = tokens;
	}

	public static TextProcessor setText(String text) {
		return new TextProcessor(text);
	}

	public TextProcessor doLemmatization() {
		lemmatize = true;
		return this;
	}

	public TextProcessor process() throws IOException {
		if (lemmatize) {
			String[] tags = NLPUtils.posTag(tokens);
			lemmas = new String[tokens.length];
			for (int i = 0; i < tokens.length; i++) {
				lemmas[i] = lemma(tokens[i], tags[i]);
			}
		}
		return this;
	}

	public String[] getLemmas() {
		return lemmas;
	}

	private static synchronized String lemma(String token, String tag) throws IOException {
		if (dictionary == null) {
			dictionary = new DictionaryLookup(Dictionary.read(TextProcessor.class.getResource("/org/languagetool/resource/en/english.dict")));
		}
		List<WordData> entries = dictionary.lookup(token);
		for (WordData entry : entries) {
			if (tag.equals(String.valueOf(entry.getTag()))) {
				return entry.getStem().toString();
			}
		}
		return entries.isEmpty() ? token : entries.get(0).getStem().toString();
	}
}
