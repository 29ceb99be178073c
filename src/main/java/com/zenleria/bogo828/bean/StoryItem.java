/*
 * Mutable record for one audio story. It holds the server fields, where the story sits in a list,
 * and UI state such as the check flag and download progress, which the adapters read and write
 * directly.
 */
package com.zenleria.bogo828.bean;

/**
 * 故事（音频）条目
 */
public class StoryItem {
	public int id;
	public int storyId = -1; // 服务器上的故事ID，-1 表示未知
	public String fileName;
	public String url;
	public String categoryName;
	public int categoryId;
	public int click; // 点击量
	public int section; // 列表中所属的板块
	public String sortLetters; // 拼音首字母
	public boolean isLocal; // 本地文件
	public boolean isDownloading;
	public boolean isCheck; // 编辑模式下是否选中
	/**
	 * Set by the download callback; it is clamped to 0–100 only when NumberCircleProgressBar draws
	 * it.
	 */
	public int finished; // 下载进度（百分比）

	public int getStoryId() {
		return storyId;
	}

	public void setStoryId(int storyId) {
		this.storyId = storyId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	/**
	 * Leaves out section and sortLetters.
	 */
	@Override
	public String toString() {
		return "StoryItem{id=" + id + ", storyId=" + storyId + ", fileName=" + fileName
				+ ", url=" + url + ", categoryName=" + categoryName + ", categoryId=" + categoryId
				+ ", click=" + click + ", isLocal=" + isLocal + ", isDownloading=" + isDownloading
				+ ", isCheck=" + isCheck + ", finished=" + finished + "}";
	}
}
