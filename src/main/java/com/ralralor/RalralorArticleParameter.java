/*
 * Carries the data of one guild board article as mutable fields, each with a plain getter and
 * setter; callers fill it through the setters and read it back unchanged.
 */
package com.ralralor;

/**
 * What one guild board article carries. Fields are package-visible and start as null; nothing
 * here validates them.
 */
public class RalralorArticleParameter {

	RalralorArticleType articleType;

	String nickName;
	/**
	 * The level names before and after are separate strings, and nothing checks them against each
	 * other or against articleType.
	 */
	String prevLevelName;
	String afterLevelName;
	String title;
	String content;

	public RalralorArticleType getArticleType() {
		return articleType;
	}

	public void setArticleType(RalralorArticleType articleType) {
		this.articleType = articleType;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPrevLevelName() {
		return prevLevelName;
	}

	public void setPrevLevelName(String prevLevelName) {
		this.prevLevelName = prevLevelName;
	}

	public String getAfterLevelName() {
		return afterLevelName;
	}

	public void setAfterLevelName(String afterLevelName) {
		this.afterLevelName = afterLevelName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
