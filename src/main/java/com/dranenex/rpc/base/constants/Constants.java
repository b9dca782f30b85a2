/*
 * Shared Chinese enable/disable status labels, '1'/'0' permission flag characters and the
 * entities' default maxCount.
 */
package com.dranenex.rpc.base.constants;

public class Constants {
    public final static String ENDABLE = "启用";
    public final static String DISABLE = "禁用";
    public final static int LIMIT_PASS = -99;
    public final static char ENDABLE_INT = '1';
    public final static char DISABLE_INT = '0';

}
