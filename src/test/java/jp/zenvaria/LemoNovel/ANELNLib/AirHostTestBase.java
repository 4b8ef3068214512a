/*
 * Sets up what AIR would provide before each test: storage mounted, a context from the extension,
 * a fresh Robolectric activity and the context's function map. Subclasses pass plain Java values
 * to call, which wraps them, and then check the recorded status events. They run the main looper
 * with idle or awaitEvent when results come from posted work.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Loads the extension as AIR does and calls its functions by name. */
@RunWith(RobolectricTestRunner.class)
public abstract class AirHostTestBase {
	protected FREContext context;
	protected Activity activity;
	protected Map<String, FREFunction> functions;

	@Before
	public void loadExtension() {
		// Each test starts with storage mounted; a test may change this afterwards, as GetPathTest
		// does for its failure case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = new ANELNLibExtension().createContext("");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context.setActivity(activity);
		functions = context.getFunctions();
	}

	protected FREObject call(String name, Object... args) {
		FREObject[] freArgs = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			freArgs[i] = toFRE(args[i]);
		}
		return functions.get(name).call(context, freArgs);
	}

	/** Wraps a Java value as ActionScript would pass it; an Object[] becomes an Array. */
	protected static FREObject toFRE(Object value) {
		if (value instanceof FREObject) {
			return (FREObject) value;
		} else if (value instanceof String) {
			return FREObject.newObject((String) value);
		} else if (value instanceof Boolean) {
			return FREObject.newObject((Boolean) value);
		} else if (value instanceof Integer) {
			return FREObject.newObject((Integer) value);
		}
		// Any value not matched above must be an Object[], or this throws ClassCastException.
		// Nested arrays recurse, so {0, {1}} becomes an Array holding an int and a one-item Array.
		Object[] items = (Object[]) value;
		FREArray array = FREArray.newArray(items.length);
		for (int i = 0; i < items.length; i++) {
			array.setObjectAt(i, toFRE(items[i]));
		}
		return array;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Events are recorded as code, a space and the level, so matching on code plus a space keeps
	 * one code from counting a longer code that starts with it.
	 */
	protected int count(String code) {
		int count = 0;
		for (String event : context.getStatusEvents()) {
			if (event.startsWith(code + " ")) {
				count++;
			}
		}
		return count;
	}

	protected boolean hasEvent(String code) {
		return count(code) > 0;
	}

	/** Runs the main looper until the event has come this often, from a background task or a timer. */
	protected void awaitEvent(String code, int times) throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, and runs queued main-looper
		// work after each sleep so posted callbacks get to dispatch.
		for (int i = 0; i < 500 && count(code) < times; i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(code + " in " + context.getStatusEvents(), count(code) >= times);
	}
}
