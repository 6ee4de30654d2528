/*
 * Holds one document row: its title, format, file id, car brand, family and type, uploader name
 * and file type. Both constructors go through the eight-argument one, and the fields cannot change
 * after construction.
 */
package com.evlelia.jishibang.bean;

/**
 * One row of a document list.
 */
public class HomeListCarInfo {
	private String title;
	private String fileFormat;
	private String fileId;
	private String carBrand;
	private String carFamily;
	private String carType;
	private String uploadUserName;
	private String fileType;

	public HomeListCarInfo(String title, String fileFormat, String fileId, String carBrand,
			String carFamily, String carType, String uploadUserName, String fileType) {
		this.title = title;
		this.fileFormat = fileFormat;
		this.fileId = fileId;
		this.carBrand = carBrand;
		this.carFamily = carFamily;
		this.carType = carType;
		this.uploadUserName = uploadUserName;
		this.fileType = fileType;
	}

	public HomeListCarInfo(String title, String fileFormat, String fileId, String carBrand,
			String carFamily, String carType, String uploadUserName) {
		// The seven-argument form leaves fileType null, so getFileType can return null.
		this(title, fileFormat, fileId, carBrand, carFamily, carType, uploadUserName, null);
	}

	public String getTitle() {
		return title;
	}

	public String getFileId() {
		return fileId;
	}

	public String getCarBrand() {
		return carBrand;
	}

	public String getCarFamily() {
		return carFamily;
	}

	public String getCarType() {
		return carType;
	}

	public String getFileType() {
		return fileType;
	}
}
