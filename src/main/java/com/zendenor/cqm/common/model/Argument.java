package com.zendenor.cqm.common.model;

/**
 * One argument of a job's target method: its type and its value as text.
 */
public class Argument {

	/**
	 * Type name such as java.lang.String. The value is JSON text, so a string value carries its
	 * own quotes.
	 */
	private String argumentType;
	private String argumentValue;

	public String getArgumentType() {
		return argumentType;
	}

	public void setArgumentType(String argumentType) {
		this.argumentType = argumentType;
	}

	public String getArgumentValue() {
		return argumentValue;
	}

	public void setArgumentValue(String argumentValue) {
		this.argumentValue = argumentValue;
	}
}
