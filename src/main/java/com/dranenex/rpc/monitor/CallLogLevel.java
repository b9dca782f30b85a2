package com.dranenex.rpc.monitor;

/**
 * Renaming a constant changes its name() and valueOf() lookup string.
 */
public enum CallLogLevel {

	/**不记录*/
	No,
	/**只记录错误的*/
	Error,
	/**都记录*/
	All,
	/**以年为单位重复记录*/
	Year,
	/**以月为单位重复记录*/
	Month,
	/**以天为单位重复记录*/
	Day
	;
}
