package com.calretro.busquerysystemtou;

import java.util.ArrayList;

/**
 * A question whose intention is known in advance (the sub-function buttons): the sentence, then
 * the intention name (DialogueManager.intentionNames), in the list form QueryTask.doQuery reads.
 */
public class DefaultIntention {
	public static ArrayList<String> getDefautIntention(String sentence, String intentionName) {
		ArrayList<String> intention = new ArrayList<String>();
		intention.add(sentence);
		intention.add(intentionName);
		return intention;
	}
}
