package cn.cyravan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.cyravan.server.BackendServer;
import cn.cyravan.utils.Constant;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

/** What the tests share: a freshly seeded back-end replacement, waiting for worker threads, a logged-in user. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/** Starts the back-end replacement on the app's default port with the seed's state. */
	public static void freshServer() {
		BackendServer.stop();
		BackendServer.start(18080);
	}

	/** Runs the main looper until cond holds (network answers come from worker threads), or fails after 10 s. */
	public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets a delayed UI step (postDelayed) come due. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
				Context.MODE_PRIVATE);
	}

	/** Stores the seed's user 1 as Login2Activity does after a successful login. */
	public static void loginSeedUser() {
		prefs().edit().putInt("id", 1).putString("telphone", "13800000001").putString("userid", "13800000001")
				.putString("user_phone", "13800000001").commit();
	}

	/** Stops the back-end replacement and answers every request on its port with body (stop it after use). */
	public static HttpServer answering(String body) throws Exception {
		BackendServer.stop();
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		s.createContext("/", ex -> {
			byte[] b = body.getBytes("GBK");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		return s;
	}
}
