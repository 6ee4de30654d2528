/*
 * Holds a question being posted, with text, reward, tag and image list; the image list starts
 * empty.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import java.util.ArrayList;

public class QuestionInfo {
	public String message;
	public String reward;
	public String tag;
	public ArrayList<String> imgList;
	public QuestionInfo(){
		imgList = new ArrayList<String>();
	}
}
