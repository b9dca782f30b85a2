/*
 * Checks that concurrent channel requests for one address produce exactly one entry per address.
 * Eight threads meet at a barrier each round and ask for the same host:port, each built as a new
 * String instance. Keys therefore have to be matched by equality, not identity.
 */
package com.dranenex.rpc.call;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

/**
 * 同一地址（不同的字符串实例）并发取通道时只建立一组通道
 */
public class CallClientImplTest {

	@Test
	public void oneAddrChannelsPerAddressUnderConcurrentRequests() throws Exception {
		CallClientImpl client = new CallClientImpl();
		int rounds = 300;
		CyclicBarrier barrier = new CyclicBarrier(8);
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < rounds; i++) {
						barrier.await();
						// new String gives each thread its own instance of an equal address, so a
						// table keyed by reference would grow past one entry per round.
						client.getChannelx(new String("127.0.0.1:" + i));
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// 300 rounds of distinct addresses should leave exactly 300 entries; set is static, so it
		// counts channels made by every CallClientImpl in this JVM.
		assertEquals(rounds, client.channelTables.size());
		assertEquals(rounds, CallClientImpl.set.size());
	}
}
