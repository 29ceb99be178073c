/*
 * Static helpers shared by the tests: one local HTTP server that the app's requests go to, and
 * ways to advance the paused main looper so posted work and callbacks run.
 */
package com.zenleria.bogo828;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 测试里宿主（Android 与网络）那一份：故事服务器替身与主线程消息的推进 */
public final class Host {
	/**
	 * At most one server is running. startServer stops the previous one first.
	 */
	private static HttpServer server;

	/** 启动一个新的故事服务器替身（状态清空），JVM 代理设置把应用的地址都指向它 */
	public static void startServer() throws Exception {
		if (server != null) {
			server.stop(0);
		}
		// The server class is found by name at run time, and its static start is called with port
		// 0.
		server = (HttpServer) Class.forName("StoryServer").getMethod("start", int.class).invoke(null, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** 服务器替身为这个手机号发出的验证码 */
	public static String sentCode(String mobile) throws Exception {
		return (String) Class.forName("StoryServer").getMethod("sentCode", String.class).invoke(null, mobile);
	}

	/** 推进主线程时钟，直到条件成立（后台线程的回调也在其中送达） */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Fails after 10 s of wall time. Each round advances the looper by 50 ms and sleeps 10 ms
		// of real time so background threads can post results.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** 推进主线程时钟一段时间 */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
