/*
 * Contract for an auxiliary service whose start method launches it, reporting failure through
 * CustomException.
 */
package com.dranenex.rpc.other;

import com.dranenex.myqdp.server.utils.exception.CustomException;

public interface OtherManager {
	void start() throws CustomException;
}
