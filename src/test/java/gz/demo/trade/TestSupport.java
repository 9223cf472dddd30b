package gz.demo.trade;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import gz.demo.trade.view.WheelView;

import java.time.Duration;
import java.util.concurrent.Callable;

import tradestub.TradeServer;

/** Shared steps of the tests: the stand-in servers and waiting for the app's worker threads. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the stand-in servers once and empties their store. */
	public static void freshServer() {
		TradeServer.start();
		TradeServer.reset();
	}

	/**
	 * Runs the main looper until the condition holds, while the app's worker threads do their
	 * requests and post their results to it.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (Exception e) {
				// not yet
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Makes a shown wheel stop at row index (counted as its listener reports it: the "请选择" row
	 * is the offset) the way a user's swipe does: scroll, ACTION_UP, then the looper and the
	 * clock run until the wheel has settled and called its listener.
	 */
	public static void spinWheel(WheelView wheel, int index) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // lets it lay out
		LinearLayout rows = (LinearLayout) wheel.getChildAt(0);
		int offset = 0;
		while (((TextView) rows.getChildAt(offset)).getText().length() == 0) {
			offset++;
		}
		wheel.scrollTo(0, (index - offset) * rows.getChildAt(0).getLayoutParams().height);
		long now = SystemClock.uptimeMillis();
		float x = wheel.getWidth() / 2f;
		float y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}
