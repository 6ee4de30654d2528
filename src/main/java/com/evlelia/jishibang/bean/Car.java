package com.evlelia.jishibang.bean;

/**
 * A car name with the letter it is indexed under.
 */
public class Car {
	private String name;
	private char firstName;

	public Car(String name, char firstName) {
		this.name = name;
		this.firstName = firstName;
	}

	public String getName() {
		return name;
	}

	public char getFirstName() {
		return firstName;
	}
}
