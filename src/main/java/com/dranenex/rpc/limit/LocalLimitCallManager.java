/*
 * Enforces per-user call quotas on this host over one or more time windows, both for service
 * methods and for tables. Each registered window gets its own counter per user and target, kept as
 * a {count, windowStart} pair in one of two maps with string keys. The two validate methods are
 * synchronized on the class. Each either returns early, updates every counter in window order, or
 * throws once a counter passes its maximum. When a counter in a window longer than 60 seconds
 * reaches exactly its maximum, its key and count are passed to SynRemoteAllCall.
 */
package com.dranenex.rpc.limit;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.rpc.auth.User;
import com.dranenex.rpc.base.constants.Constants;
import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.call.table.entity.UserTable;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.core.SystemCodeManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 本地主机频次控制<br>
 * 注：凡是在service_method和user_table表中的 limit_属性为 -99 为不受频次控制
 */
@RpcClass("localLimitCallManager")
public class LocalLimitCallManager {

    /**
     * Master switch. It starts true and initParam replaces it with the configured value; when
     * false, both validate methods return without touching any counter.
     */
    private static boolean localLimitCall = true;

    /**
     * Maps a window length in seconds to the most calls allowed in it. Insertion order is the
     * order the validate loops check windows, and an empty map turns limiting off.
     */
    private static Map<Integer, Integer> timeCallMaxCountMap = new LinkedHashMap<Integer, Integer>();

    public static void putTimeCallMaxCount(int time, int count) {

        // Negative lengths or counts are dropped silently; putting an existing length again
        // replaces its count.
        if (time < 0 || count < 0) {
            return;
        }
        timeCallMaxCountMap.put(time, count);
    }

    //map<key,long[countTime time]>
    private static Map<String, long[]> userServiceMethodMap = new HashMap<String, long[]>();
    //map<key,long[countTime time]>
    private static Map<String, long[]> userTableMap = new HashMap<String, long[]>();

    private static String getUserTableMappKey(String userKey, String tableCode, Integer time) {
        return userKey + "|" + tableCode + "|" + time;
    }

    private static String getUserServiceMethodMapKey(String userKey, String service, String method, Integer time) {
        return userKey + "|" + service + "|" + method + "|" + time;
    }

    /**
     * A new counter already counts the call that creates it and opens its window at the current
     * time.
     */
    private static long[] createMapValue() {
        return new long[]{1, System.currentTimeMillis()};
    }

    public static void initParam() {

        localLimitCall = RPCParam.getLocalLimitCall();
    }

    ;

    //service_method 校验
    @RpcMethod(load = false)
    public static synchronized void validateUserMethod(User user, UserMethod userMethod) throws CustomException {

        // There are three exits before any counter changes: limiting disabled, no windows
        // registered, or the user or the method marked LIMIT_PASS.
        if (!localLimitCall) {
            return;
        }
        if (timeCallMaxCountMap.isEmpty()) {
            return;
        }
        if (user.getLimit_() == Constants.LIMIT_PASS || userMethod.limit_ == Constants.LIMIT_PASS) {
            return;
        }
        String service = userMethod.id.service;
        String method = userMethod.id.method;
        long[] value;
        long now = System.currentTimeMillis();
        Integer callMaxCount;

        String userKey = user.getUserKey();
        String key;
        // Example with one window 60 -> 100: the first call stores {1, t0}, and calls up to the
        // 100th inside t0+60s pass. The 101st raises the count to 101 and throws, and the first
        // call at or after t0+60s resets the counter to {1, now}. A throw leaves later windows
        // unvisited for that call.
        for (Integer time : timeCallMaxCountMap.keySet()) {
            key = getUserServiceMethodMapKey(userKey, service, method, time);
            value = userServiceMethodMap.get(key);
            //当前时间超过的错误也会重置
            if (value == null) {
                userServiceMethodMap.put(key, createMapValue());
                continue;
            }
            // The window covers [start, start + time seconds); a call exactly at the end takes the
            // reset branch.
            if (now < (value[1] + time * 1000)) {
                value[0]++;
                callMaxCount = timeCallMaxCountMap.get(time);
                // Reaching the maximum still lets the call through; only going past it throws.
                // With window 3600 -> 1000, the 1000th call passes its key and count 1000 to
                // clearUserMethod.
                if (value[0] == callMaxCount) {//处理时间超过60秒的情况
                    if (time > 60) {
                        clearUserMethod(0, null, RPCParam.MANAGER_KEY, key, value[0]);
                    }
                } else if (value[0] > callMaxCount) {
                    Print.error(SystemCodeManager.LimitTimeCountOut.getMessage() + " 【" + userKey + "】调用【" + service + "." + method + "】超出" + time + "秒->" + callMaxCount + "限额！");
                    // This throws the shared LimitTimeCountOut instance, so the user and method
                    // details go only to the log; the table check instead builds a new exception
                    // carrying that text.
                    throw SystemCodeManager.LimitTimeCountOut;
                } else {
                    continue;
                }
            } else {
                // The window has expired, so this call opens a fresh window as count 1, updating
                // the existing array in place.
                value[0] = 1;
                value[1] = now;
                continue;
            }
        }
    }

    /**
     * Same algorithm as the method check, but counters live in userTableMap under
     * user|tableCode|time keys, and the pass flags come from the user and the UserTable row.
     */
    @RpcMethod(load = false)
    public static synchronized void validateUserTable(User user, UserTable userTable) throws CustomException {

        if (!localLimitCall) {
            return;
        }
        if (timeCallMaxCountMap.isEmpty()) {
            return;
        }
        if (user.getLimit_() == Constants.LIMIT_PASS || userTable.limit_ == Constants.LIMIT_PASS) {
            return;
        }

        String userKey = user.getUserKey();
        String tableCode = userTable.id.serviceCode;
        long[] value;
        long now = System.currentTimeMillis();
        Integer callMaxCount;
        String key;
        for (Integer time : timeCallMaxCountMap.keySet()) {
            key = getUserTableMappKey(userKey, tableCode, time);
            value = userTableMap.get(key);
            //当前时间超过的错误也会重置
            if (value == null) {
                userTableMap.put(key, createMapValue());
                continue;
            }
            if (now < (value[1] + time * 1000)) {
                value[0]++;
                callMaxCount = timeCallMaxCountMap.get(time);
                if (value[0] == callMaxCount) {//处理时间超过60秒的情况
                    if (time > 60) {
                        clearUserTable(0, null, RPCParam.MANAGER_KEY, key, value[0]);
                    }
                } else if (value[0] > callMaxCount) {
                    Print.error(SystemCodeManager.LimitTimeCountOut.getMessage() + " 【" + userKey + "】调用【" + tableCode + "】超出" + time + "秒->" + callMaxCount + "限额！");
                    throw new CustomException(SystemCodeManager.LimitTimeCountOut.getKey(), SystemCodeManager.LimitTimeCountOut.getMessage() + " 【" + userKey + "】调用【" + tableCode + "】超出" + time + "秒->" + callMaxCount + "限额！");
                } else {
                    continue;
                }
            } else {
                value[0] = 1;
                value[1] = now;
                continue;
            }
        }
    }

    /**
     * 设置计数器达到最大值
     */
    private static void clearUserMethod(int sendType, String address, String activateKey, final String clearkey, final long callCount) throws CustomException {
        // Sends clearkey and callCount through SynRemoteAllCall.execute, addressed as
        // localLimitCallManager.clearUserMethod; the override below applies the request to this
        // process's map.
        new SynRemoteAllCall() {
            @Override
            protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, final Object... params) throws CustomException {
                // Holds the same class monitor as the validate methods, so the count is
                // overwritten between checks and never during one. A key missing here is ignored,
                // not created.
                synchronized (LocalLimitCallManager.class) {
                    long[] value = userServiceMethodMap.get(clearkey);
                    if (value == null) {
                        return;
                    }
                    value[0] = callCount;
                    Print.info("本地进行设置" + clearkey + "为" + value[0]);
                }
            }
        }.execute(sendType, address, activateKey, "localLimitCallManager", "clearUserMethod", clearkey, callCount);
    }

    /**
     * 设置计数器达到最大值
     */
    private static void clearUserTable(int sendType, String address, String activateKey, final String clearkey, final long callCount) throws CustomException {
        // Mirror of clearUserMethod that acts on userTableMap and is addressed as
        // localLimitCallManager.clearUserTable.
        new SynRemoteAllCall() {
            @Override
            protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName, final Object... params) throws CustomException {
                synchronized (LocalLimitCallManager.class) {
                    long[] value = userTableMap.get(clearkey);
                    if (value == null) {
                        return;
                    }
                    value[0] = callCount;
                    Print.info("本地进行设置" + clearkey + "为" + value[0]);
                }
            }
        }.execute(sendType, address, activateKey, "localLimitCallManager", "clearUserTable", clearkey, callCount);
    }

}
