/*
 * Reads synonym lines into a map from each standard word to its synonyms in file order, plus a
 * list of (synonym, standard) pairs sorted longest synonym first. replaceSynonym walks that list
 * to rewrite a sentence. Until readSynonym has run the list is empty, so sentences come back
 * unchanged.
 */
package com.calretro.busquery.train;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * 同義詞表: 每行 "標準詞,同義詞1,同義詞2,..." (UTF-8, # 開頭與空白行略過).
 * 翻譯表用同樣格式, 同義詞1 是標準詞的英文.
 */
public class SynonymProcess {
	// 標準詞 → 同義詞 (依檔案順序)
	HashMap<String, HashSet<String>> synonymSet = new HashMap<String, HashSet<String>>();
	// 同義詞 → 標準詞, 依長度由長到短, 長的詞先取代
	ArrayList<String[]> replaceList = new ArrayList<String[]>();

	public void readSynonym(InputStream is) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				// A line without commas yields a standard word with an empty synonym set.
				String[] words = line.split(",");
				String word = words[0].trim();
				HashSet<String> set = synonymSet.get(word);
				if (set == null) {
					// LinkedHashSet keeps file order, and a standard word that repeats on another
					// line merges into the same set.
					set = new LinkedHashSet<String>();
					synonymSet.put(word, set);
				}
				for (int i = 1; i < words.length; i++) {
					String synonym = words[i].trim();
					if (!synonym.isEmpty()) {
						set.add(synonym);
						replaceList.add(new String[] { synonym, word });
					}
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Sorting by descending length replaces a longer synonym before a shorter one it contains.
		// Collections.sort is stable, so equal lengths keep file order. The sort also runs after
		// an IOException, over whatever was read.
		Collections.sort(replaceList, new Comparator<String[]>() {
			public int compare(String[] l, String[] r) {
				return r[0].length() - l[0].length();
			}
		});
	}

	public HashMap<String, HashSet<String>> getSynonymSet() {
		return synonymSet;
	}

	// 句子裡的同義詞換成標準詞 (不分大小寫); 已是標準詞的部分不變
	public String replaceSynonym(String sentence) {
		if (sentence == null) {
			return null;
		}
		String result = sentence;
		for (String[] pair : replaceList) {
			// Matching lowercases both sides, but the standard word is inserted exactly as
			// written.
			int index = result.toLowerCase().indexOf(pair[0].toLowerCase());
			// Only the first occurrence of each synonym is replaced. A pair is skipped when its
			// standard word already appears anywhere in the result, and that check is
			// case-sensitive; e.g. pair ("tpe", "臺北") turns "TPE to X" into "臺北 to X".
			if (index >= 0 && !result.contains(pair[1])) {
				result = result.substring(0, index) + pair[1] + result.substring(index + pair[0].length());
			}
		}
		return result;
	}
}
