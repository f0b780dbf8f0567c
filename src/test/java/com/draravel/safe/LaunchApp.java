/*
 * Finds the app's launcher activity through the package manager, runs it through its full
 * start-up, and prints its title followed by the text and hint of every text view in its window.
 * It asserts nothing.
 */
package com.draravel.safe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what its first screen shows. Not part of the test
 * command: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// The resolved activity is the one declaring MAIN and LAUNCHER, and its class name makes
		// the intent explicit, as a launcher sends it.
		ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(info.packageName, info.name);

		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
				.setup().get();
		System.out.println("== " + activity.getTitle() + " (" + info.name + ")");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first. Buttons and edit texts are text views too, so they print
	 * under their own class name.
	 */
	private static void print(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String kind = view.getClass().getSimpleName();
			// Empty text is skipped, while a hint prints whenever one is set.
			if (text.getText().length() > 0) {
				System.out.println(kind + ": " + text.getText());
			}
			if (text.getHint() != null) {
				System.out.println(kind + " hint: " + text.getHint());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
