package com.pelvatix.common.JSONWebServices.Enums;

/**
 * Interface For All Enum Types
 */
public interface IEnum {
	/**
	 * @return The int value of the enum
	 */
	int getValue();
}
