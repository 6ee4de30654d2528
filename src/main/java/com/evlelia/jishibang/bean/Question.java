/*
 * Holds one question row of the search result: id, description, creation time text, asker's name
 * and image, and the reward with its type. Every value is fixed at construction and read through
 * getters.
 */
package com.evlelia.jishibang.bean;

/**
 * A question row of the search result; createTime is display text.
 */
public class Question {
	private String id;
	private String description;
	private String createTime;
	private String userName;
	private String userImage;
	private int reward;
	private int rewardType;

	public Question(String id, String description, String createTime, String userName,
			String userImage, int reward, int rewardType) {
		this.id = id;
		this.description = description;
		this.createTime = createTime;
		this.userName = userName;
		this.userImage = userImage;
		this.reward = reward;
		this.rewardType = rewardType;
	}

	/**
	 * Returns the id given to the constructor.
	 */
	public String getObjectId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserImage() {
		return userImage;
	}

	public int getReward() {
		return reward;
	}

	public int getRewardType() {
		return rewardType;
	}
}
