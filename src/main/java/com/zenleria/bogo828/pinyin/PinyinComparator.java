/*
 * Orders StoryItem entries by their sortLetters string, treating equal strings as ties and placing
 * any "#" entry after every other entry.
 */
package com.zenleria.bogo828.pinyin;

import com.zenleria.bogo828.bean.StoryItem;

import java.util.Comparator;

public class PinyinComparator implements Comparator<StoryItem> {

	public int compare(StoryItem o1, StoryItem o2) {
		if (o1.sortLetters.equals(o2.sortLetters)) {
			return 0;
		}else if (o2.sortLetters.equals("#")) {
			return -1;
		}else if (o1.sortLetters.equals("#")) {
			return 1;
		}else {
			return o1.sortLetters.compareTo(o2.sortLetters);
		}
	}

}
