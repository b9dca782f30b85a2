/*
 * Checks that the balancer chooses nodes by the resource type a method declares. A method marked
 * as CPU-bound is offered on two nodes whose load info differs only in its first value. All 20
 * selections must return the node with the lower value.
 */
package com.dranenex.rpc.cluster.load;

import static org.junit.Assert.assertSame;

import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.reflect.enums.RpcMethodSystemType;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.node.ServerInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * 负载均衡按方法声明的资源类型选择节点
 */
public class RandomLoadBalancerTest {

	/** 测试用服务：方法声明主要占用CPU */
	@RpcClass("cpuWork")
	public static class CpuWork {
		@RpcMethod(systemType = RpcMethodSystemType.Cpu)
		public int work(int n) {
			return n;
		}
	}

	@Test
	public void cpuMethodGoesToTheLessLoadedNode() {
		MethodMeta meta = new ClassMeta(CpuWork.class).getMethodMetas("work").get(0);
		ServerInfo busy = new ServerInfo();
		busy.setClusterPort(1);
		// The nodes differ only in the first load value (80 against 20) and are told apart by
		// cluster port, so only that value can decide the choice.
		busy.setLoadInfo(80, 1000, 0, 0);
		ServerInfo idle = new ServerInfo();
		idle.setClusterPort(2);
		idle.setLoadInfo(20, 1000, 0, 0);
		Map<ServerInfo, MethodMeta> map = new LinkedHashMap<>();
		map.put(busy, meta);
		map.put(idle, meta);
		// Twenty repeats make a load-blind pick fail almost surely: a uniform random choice would
		// pass all of them only once in 2^20 runs.
		for (int i = 0; i < 20; i++) {
			assertSame(idle, RandomLoadBalancer.instance().select(map, new ArrayList<>()));
		}
	}
}
