/*
 * Runs the extension once the way the AIR runtime would. It reads the initializer class name out
 * of extension.xml, creates that class by reflection, hands the context a Robolectric activity and
 * calls each function once with sample arguments. It then prints the return values and the status
 * events the context has recorded. Nothing is asserted; the output is meant to be read.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.app.Activity;
import android.os.Environment;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays AIR's part once: loads the extension that extension.xml names, calls each function by name
 * as ActionScript would, and prints what comes back. Run with `mvn -q test -Dtest=AirHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {

	@Test
	public void run() throws Exception {
		// The path resolves against the working directory, so the run must start where
		// extension.xml sits, or readAllBytes throws NoSuchFileException.
		String descriptor = new String(Files.readAllBytes(new File("extension.xml").toPath()), "UTF-8");
		Matcher initializer = Pattern.compile("<initializer>(.*)</initializer>").matcher(descriptor);
		// The descriptor must hold an initializer element: without a match, group(1) below throws
		// IllegalStateException.
		initializer.find();
		FREExtension extension = (FREExtension) Class.forName(initializer.group(1)).getDeclaredConstructor().newInstance();
		extension.initialize();
		FREContext context = extension.createContext("");
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// GetPathTest shows path requests answering null once storage is removed, so storage is
		// marked mounted before any function is called.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Map<String, FREFunction> functions = context.getFunctions();
		System.out.println("functions: " + functions.keySet());

		FREArray buttons = FREArray.newArray(2);
		buttons.setObjectAt(0, FREObject.newObject("OK"));
		buttons.setObjectAt(1, FREObject.newObject("Cancel"));
		// Builds one file description as DownAPKExpFile reads it: mainFlg picks main or patch, and
		// size goes as a double, the way an ActionScript Number arrives.
		FREObject file = FREObject.newObject("Object", null);
		file.setProperty("mainFlg", FREObject.newObject(true));
		file.setProperty("version", FREObject.newObject(1));
		file.setProperty("size", FREObject.newObject(1024.0));
		FREArray files = FREArray.newArray(1);
		files.setObjectAt(0, file);

		call(functions, context, "IsSupported_Func", FREObject.newObject("VibeControl"));
		call(functions, context, "GetPath", FREObject.newObject("ApkExpFile_Main"), FREObject.newObject("1"));
		call(functions, context, "MsgBoxControl", FREObject.newObject("Title"), FREObject.newObject("Message"),
				FREObject.newObject(true), buttons);
		call(functions, context, "VibeControl", FREObject.newObject(0), FREObject.newObject(100));
		// When no version 1 main file is in place, this takes the download path, with a progress
		// dialog and the service started, as DownAPKExpansionFileTest expects.
		call(functions, context, "DownAPKExpFile", FREObject.newObject("publicKey"), files, FREObject.newObject("en"),
				FREObject.newObject(true));
		// Let the vibration's timer fire before the events are printed.
		Thread.sleep(300);
		System.out.println("status events: " + context.getStatusEvents());
		extension.dispose();
	}

	/**
	 * Looks the function up by its map key; a name that is not in the map gives a
	 * NullPointerException here.
	 */
	private static void call(Map<String, FREFunction> functions, FREContext context, String name, FREObject... args) {
		System.out.println(name + " returned " + functions.get(name).call(context, args));
	}
}
