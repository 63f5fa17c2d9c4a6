package com.evbeto.ldt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.evbeto.ldt.net.MyselfUtils;

import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;

/** Test support: brings up the server stand-in (stubs/server) once, and waits for the app's worker threads. */
public abstract class AppTestSupport {
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 80), 500);
			return;
		} catch (java.io.IOException notRunning) {
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dldt.keystore=target/server.jks", "-Dldt.storepass=changeit", "-Dldt.maxKeywords=3",
				"-Dldt.maxNeeds=3", "-Dldt.versionCode=2", "-Dldt.versionName=1.1", "stubs/server/LdtServer.java")
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("LdtServer ready")) {
			System.out.println(line);
		}
		if (line == null) {
			fail("server stand-in did not start");
		}
		Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
		drain.setDaemon(true);
		drain.start();
	}

	/** Runs the main looper until the condition holds (replies arrive on worker threads). */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the action with the server stand-in's process stopped, so that the app's requests wait,
	 * then lets it answer: returns once the worker threads started meanwhile have ended and their
	 * replies have run on the main thread.
	 */
	protected static void repliesAfter(ThrowingRunnable action) throws Throwable {
		assertNotNull("the server stand-in was started outside these tests", server);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		new ProcessBuilder("sh", "-c", "kill -STOP " + server.pid()).start().waitFor();
		try {
			action.run();
		} finally {
			new ProcessBuilder("sh", "-c", "kill -CONT " + server.pid()).start().waitFor();
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Points the screen's address field at a closed port of the same host, as when the server cannot be reached. */
	protected static void unreachable(Object screen, String field) throws Exception {
		java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(screen, ((String) f.get(screen)).replaceFirst("(//[^/]+)", "$1:1"));
	}

	private static final AtomicInteger users = new AtomicInteger((int) (System.nanoTime() % 100000) * 1000);

	/** Posts a form to the server stand-in as the app does and returns the reply. */
	protected static String post(String url, String... fields) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			form.put(fields[i], fields[i + 1]);
		}
		return MyselfUtils.dealResponseResult(MyselfUtils.httpInit(form, url).getInputStream());
	}

	/** Registers a new user (an 11-digit phone number, password "secret1") on the server stand-in. */
	protected static String newUser() throws Exception {
		String name = String.format("13%09d", users.incrementAndGet());
		post("https://www.server.example/reg_user.php", "reg_username", MyselfUtils.MD5(name), "reg_password", "secret1",
				"reg_linkman", "联系人");
		return name;
	}

	/** Saves a listing of the user at that position; is_send "1" comes to the door. */
	protected static void seedListing(String user, String keyword, double lat, double lng, String isSend) throws Exception {
		post("http://www.ldt-server.example/keywords_save.php", "username", user, "keyword", keyword, "pub_key_des",
				keyword + "的描述", "contact", "联系人", "pic_path", "0", "is_send", isSend, "latitude", "" + lat,
				"longitude", "" + lng, "addr", "测试地址");
	}

	/** Logs the user in the way LoginActivity stores it. */
	protected static void logIn(String user) {
		LocationApplication.editor.putString("log_username", user).commit();
		LocationApplication.getInstance().setIsLogin(true);
		LocationApplication.getInstance().setUsername(user);
	}
}
