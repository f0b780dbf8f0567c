package com.draravel.safe;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's showDialog prepares a managed dialog only at its first showing, before the dialog
 * is created. Android prepares it on every showing, after it is created; this shadow does the same,
 * so that reused dialogs are refilled. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowPreparingActivity extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// super creates the dialog when needed, so the prepare below always gets the created
		// dialog.
		boolean shown = super.showDialog(id, args);
		Dialog dialog = getDialogById(id);
		// null when no dialog was created for this id; there is then nothing to prepare.
		if (dialog != null) {
			// onPrepareDialog is protected, hence the reflective call on the real activity.
			ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
		}
		return shown;
	}
}
