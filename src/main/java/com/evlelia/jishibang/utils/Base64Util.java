/*
 * Converts text to Base64 and back by way of UTF-8 bytes, handing the encoding itself to Base64.
 * Null or empty input, or a caught failure, yields null.
 */
package com.evlelia.jishibang.utils;

import java.io.IOException;

public class Base64Util {
	public static void main(String[] args){
		String str = null;
		// Prints null, because a null input skips encoding.
		System.out.println(Base64Util.convertToByte(str));
	}
	
	/*按照指定编码格式转换成字节码，再进行Base64编码,Base64编码的字符组合是上大小写英文字母+数字+“+”
	 * + ”/” ，长度为64，每3个字节（一个字节=8bit）实际分割成4组进行编码再转成ASCII码（等于8个字节，高
	 * 两位取0），这样主要是为了数据的兼容。
	 */
	public static  String convertToByte(String str){
		
		String result = null;
		if(str != null && str.length() > 0){
			try {
				byte[] byteArray = str.getBytes("UTF-8");
				result = Base64.encode(byteArray);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	} 
	
	/*按照指定编码格式转换成String*/
	public static  String convertToString(String str){
		
		String result = null;
		
		if(str != null && str.length() > 0){
			try {
				byte[] decode = Base64.decode(str);
				// The decoded bytes are read as UTF-8, matching convertToByte.
				result = new String(decode,"UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
