/*
 * Plain data for one row of a sectioned list; the row's kind decides which fields are set.
 */
package com.zenleria.bogo828.bean;

import java.util.List;

/**
 * 在线故事首页列表的一行：板块分类、标题或故事
 */
public class StoryAllData {
	public int section;
	public String name; // 标题
	public List<StoryCategoryInfo> storyCategoryInfos; // 故事分类
	public StoryItem storyItem;
}
