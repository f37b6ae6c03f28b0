package com.quavotec.cooperTest.provider;

/**
 * Common constants for all providers & related functions
 */
public class BaseProviderConstants {

    //Shared boolean values
	/** Integer value for false */
	public static final int INT_BOOL_FALSE = 0;

	/** Integer value for true */
	public static final int INT_BOOL_TRUE = 1;

}
