/*
 * Serializable call description passed from a caller to the call layer: target service and method,
 * the caller's activate id, routing hints (target node, excluded hosts, router flag, local-first
 * flag) and the arguments in one of three forms. valueType records which form is set and the
 * isValue* methods test it, so readers check the type before picking a getter. Field initializers
 * take a fresh request id plus the timeout and local-first flag from RPCParam at construction;
 * setTo and setAsyncCallback later change routing and sync mode.
 */
package com.dranenex.rpc.call.client;

import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.http.support.HRequest;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 调用请求：服务名、方法名、请求值及调用的目标
 * */
public class Request implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * 请求值类型：对象数组、json字符串、map
	 * */
	private static final int VALUE_OBJS = 1;
	private static final int VALUE_JSON = 2;
	private static final int VALUE_MAP = 3;
	/**
	 * 请求ID
	 * */
	private String requestId = buildCallRequestId();
	/**
	 * 激活ID（用户key）
	 * */
	private String activateId;
	private String serviceName;
	private String methodName;
	/**
	 * 表服务编码（按表鉴权时使用）
	 * */
	private String tableServiceCode;
	/**
	 * 指定的目标节点地址
	 * */
	private String toHost;
	private int toPort;
	/**
	 * 超时时间（毫秒），默认为配置的调用超时时间（秒）
	 * */
	private long timeOut = RPCParam.getCallTimeOut() * 1000L;
	/**
	 * 是否优先查找本地方法
	 * */
	private boolean findLocalMethod = RPCParam.isFindLocalMethod();
	/**
	 * 不参与调用的节点主机
	 * */
	private Set<String> noAccessNode;
	/**
	 * 路由标识，大于0时按标识选择节点
	 * */
	private int routerFlag;
	/**
	 * 是否为http形式的调用
	 * */
	private boolean httpCall = this instanceof HRequest;
	/**
	 * Holds VALUE_OBJS, VALUE_JSON or VALUE_MAP; the no-argument constructor leaves 0, which
	 * matches none, so every isValue* check is false and getValueCount returns -1.
	 */
	private int valueType;
	private Object[] valueObjs;
	private String valueJson;
	private LinkedHashMap<String, Object> valueMap;
	/**
	 * 是否同步调用，设置异步回调后为异步调用
	 * */
	private boolean sync = true;
	/**
	 * 异步回调，只在本节点使用，不传输
	 * */
	private transient AsyncCallback asyncCallback;

	public Request(){
	}

	/**
	 * 无参数的调用
	 * */
	public Request(String activateId, String serviceName, String methodName){
		this.activateId = activateId;
		this.serviceName = serviceName;
		this.methodName = methodName;
		setValueObjs(new Object[0]);
	}

	/**
	 * 对象数组参数的调用
	 * */
	public Request(String activateId, String serviceName, String methodName, Object... values){
		this.activateId = activateId;
		this.serviceName = serviceName;
		this.methodName = methodName;
		setValueObjs(values);
	}

	/**
	 * json参数的调用
	 * */
	public Request(String activateId, String serviceName, String methodName, String json){
		this.activateId = activateId;
		this.serviceName = serviceName;
		this.methodName = methodName;
		this.valueJson = json;
		this.valueType = VALUE_JSON;
	}

	/**
	 * map参数的调用（按参数名匹配）
	 * */
	public Request(String activateId, String serviceName, String methodName, LinkedHashMap<String, Object> valueMap){
		this.activateId = activateId;
		this.serviceName = serviceName;
		this.methodName = methodName;
		this.valueMap = valueMap;
		this.valueType = VALUE_MAP;
	}

	/**
	 * 复制请求
	 * */
	public Request(Request r){
		// Field initializers run before this body, so the freshly generated id is replaced and the
		// copy keeps the source id. The copy is shallow: the argument array, map and excluded-host
		// set are shared, so changing their contents affects both requests.
		this.requestId = r.requestId;
		this.activateId = r.activateId;
		this.serviceName = r.serviceName;
		this.methodName = r.methodName;
		this.tableServiceCode = r.tableServiceCode;
		this.toHost = r.toHost;
		this.toPort = r.toPort;
		this.timeOut = r.timeOut;
		this.findLocalMethod = r.findLocalMethod;
		this.noAccessNode = r.noAccessNode;
		this.routerFlag = r.routerFlag;
		this.httpCall = r.httpCall;
		this.valueType = r.valueType;
		this.valueObjs = r.valueObjs;
		this.valueJson = r.valueJson;
		this.valueMap = r.valueMap;
		this.sync = r.sync;
		this.asyncCallback = r.asyncCallback;
	}

	/**
	 * 生成唯一的调用请求ID
	 * */
	public String buildCallRequestId(){
		// A random UUID with its hyphens removed, giving 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 方法查找完成时调用，子类可按查找结果处理请求
	 * */
	public void findMethodFish(List<MethodMeta> list){
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getActivateId() {
		return activateId;
	}

	public void setActivateId(String activateId) {
		this.activateId = activateId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getTableServiceCode() {
		return tableServiceCode;
	}

	public void setTableServiceCode(String tableServiceCode) {
		this.tableServiceCode = tableServiceCode;
	}

	public String getToHost() {
		return toHost;
	}

	public void setToHost(String toHost) {
		this.toHost = toHost;
	}

	public int getToPort() {
		return toPort;
	}

	public void setToPort(int toPort) {
		this.toPort = toPort;
	}

	/**
	 * 指定调用的节点及超时时间（毫秒），不先执行本地方法
	 * */
	public void setTo(String toHost, int toPort, long timeOut){
		this.toHost = toHost;
		this.toPort = toPort;
		this.timeOut = timeOut;
		// With the local-first lookup off, a method that also exists locally does not bypass the
		// node named here.
		this.findLocalMethod = false;
	}

	/**
	 * 超时时间（毫秒）
	 * */
	public long getTimeOut() {
		// The default is the configured seconds times 1000L, computed in long arithmetic, e.g. 30
		// gives 30000.
		return timeOut;
	}

	public boolean isFindLocalMethod() {
		return findLocalMethod;
	}

	public void setFindLocalMethod(boolean findLocalMethod) {
		this.findLocalMethod = findLocalMethod;
	}

	public Set<String> getNoAccessNode() {
		return noAccessNode;
	}

	public void setNoAccessNode(Set<String> noAccessNode) {
		this.noAccessNode = noAccessNode;
	}

	/**
	 * 请求值的数量，-1为未知（json、map）
	 * */
	public int getValueCount(){
		// json and map arguments are not counted, e.g. three objects give 3 and a json string
		// gives -1.
		return isValueObjs() ? valueObjs.length : -1;
	}

	public int getRouterFlag() {
		return routerFlag;
	}

	public void setRouterFlag(int routerFlag) {
		this.routerFlag = routerFlag;
	}

	public boolean isHttpCall() {
		// Fixed by the runtime class at construction and copied by the copy constructor, so a
		// plain Request copied from an HRequest still counts as an http call.
		return httpCall;
	}

	public boolean isValueObjs() {
		return valueType == VALUE_OBJS;
	}

	public Object[] getValueObjs() {
		return valueObjs;
	}

	public void setValueObjs(Object[] valueObjs) {
		// Also switches valueType to objects, so on a json or map request the earlier value stays
		// in its field but no isValue* check reports it.
		this.valueObjs = valueObjs;
		this.valueType = VALUE_OBJS;
	}

	public boolean isValueJson() {
		return valueType == VALUE_JSON;
	}

	public String getValueJson() {
		return valueJson;
	}

	public boolean isValueMap() {
		return valueType == VALUE_MAP;
	}

	public LinkedHashMap<String, Object> getValueMap() {
		return valueMap;
	}

	public boolean isSync() {
		return sync;
	}

	public AsyncCallback getAsyncCallback() {
		// The field is transient, so Java serialization drops it: a deserialized request has a
		// null callback while sync stays false.
		return asyncCallback;
	}

	/**
	 * 设置后为异步调用，回调为空时服务端不返回结果
	 * */
	public void setAsyncCallback(AsyncCallback asyncCallback) {
		this.asyncCallback = asyncCallback;
		// sync becomes false even when the callback passed in is null.
		this.sync = false;
	}

	/**
	 * 是否把返回结果转为json字符串（http形式访问时）
	 * */
	public boolean isResultJson() {
		return httpCall;
	}

	/**
	 * 请求的描述信息，用于日志
	 * */
	public String getRequestInfo(){
		return "requestId:" + requestId + " 服务:" + serviceName + " 方法:" + methodName + " 节点:" + toHost + ":" + toPort;
	}
}
