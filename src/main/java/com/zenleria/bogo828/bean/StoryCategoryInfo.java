/*
 * Plain holder for one story category: its id, name, description and two image URLs.
 */
package com.zenleria.bogo828.bean;

/**
 * 故事分类
 */
public class StoryCategoryInfo {
	public int id;
	public String imgurl; // 分类图片
	public String circleimgurl; // 圆形图片
	public String name;
	public String description; // 分类描述
}
