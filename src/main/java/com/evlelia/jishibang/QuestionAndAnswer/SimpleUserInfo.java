/*
 * Holds a user's id, name, image URL, real name and several integer fields, all public and set
 * directly.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

/**
 * 用户的简要信息
 */
public class SimpleUserInfo {

	public SimpleUserInfo() {
	}

	public String userId;
	public String userName;
	public String imageUrl;
	public int lever;
	public int exper;
	public int integral;
	public int certification;

	// 真实姓名
	public String realName;
}
