/*
 * Static factory methods for AlertDialogs; the class keeps no state. The get methods build a
 * dialog and leave showing it to the caller, while showError builds and shows at once.
 * getErrorMessage maps one shared code space of local login checks and WebService.Status values to
 * string resources, and every unknown code falls back to the network error text.
 */
package com.dradatro.android.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.dradatro.android.pro.R;
import com.dradatro.net.ws.WebService;

/**
 * Dialogs shared by several screens: the stop and delete questions of a session, the GPS
 * warning and the error messages of the login checks and the web service.
 */
public class Dialogs {

	/**
	 * Choices of the stop dialog, in the order of the "which" values 0 = save, 1 = discard,
	 * 2 = resume that the click listener receives.
	 */
	private static final int[] STOP_CHOICES = {R.string.stop_save, R.string.stop_discard, R.string.resume};

	/**
	 * The question shown when a running session is stopped.
	 *
	 * @param context the screen that shows the dialog
	 * @param listener gets 0 for save, 1 for discard and 2 for resume
	 * @param cancelListener called when the dialog is closed without a choice
	 * @return the dialog, not yet shown
	 */
	public static AlertDialog getStopDialog(Context context, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The items are built from STOP_CHOICES in array order, so the "which" index the listener
		// gets matches the array position; reordering the array changes what each index means.
		String[] items = new String[STOP_CHOICES.length];
		for (int i = 0; i < STOP_CHOICES.length; i++) {
			items[i] = context.getString(STOP_CHOICES[i]);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.paused);
		builder.setItems(items, listener);
		// Only back or a tap outside reaches this listener; picking an item goes to the click
		// listener instead.
		builder.setOnCancelListener(cancelListener);
		return builder.create();
	}

	/**
	 * The confirmation before a session is discarded. It cannot be closed with back, because the
	 * caller goes on only through one of the two buttons.
	 *
	 * @param context the screen that shows the dialog
	 * @param okListener called when the deletion is confirmed
	 * @param cancelListener called when the deletion is refused
	 * @return the dialog, not yet shown
	 */
	public static AlertDialog getDeleteDialog(Context context, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.delete_session);
		builder.setPositiveButton(R.string.delete_session_ok, okListener);
		builder.setNegativeButton(R.string.cancel, cancelListener);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * The warning that GPS is switched off. OK opens the location settings of the system.
	 *
	 * @param context the screen that shows the dialog
	 * @return the dialog, not yet shown
	 */
	public static AlertDialog getGPSDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.gps);
		builder.setMessage(R.string.gps_message);
		builder.setPositiveButton(R.string.gps_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		// A null listener still gives a Cancel button; tapping it only closes the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	/**
	 * Shows an error message with an OK button.
	 * Codes 1 to 4 come from the checks of the login screen: 1 = e-mail or password missing,
	 * 2 = invalid e-mail, 3 = password too short, 4 = the passwords differ. All other codes are
	 * the status values of the web service; 0 and -1 mean that no valid answer arrived, 500
	 * that the answer could not be read.
	 *
	 * @param context the screen that shows the message
	 * @param code the error code
	 */
	public static void showError(Context context, int code) {
		// Built and shown in one step, so unlike the get methods nothing is returned for the
		// caller to keep or dismiss.
		new AlertDialog.Builder(context)
			.setMessage(getErrorMessage(code))
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	/**
	 * @param code a code of showError
	 * @return the string resource id of its message
	 */
	private static int getErrorMessage(int code) {
		// Every case label must be a distinct compile-time constant, so a WebService.Status value
		// equal to 1, 2, 3 or 4 would not compile; new local codes must avoid the status values.
		switch (code) {
			case 1:
				return R.string.provide_email_and_password;
			case 2:
				return R.string.invalid_email;
			case 3:
			// A password that is too short locally and the server's password policy error share
			// one text.
			case WebService.Status.PASSWORD_DOES_NOT_MATCH_POLICY:
				return R.string.passwords_length;
			case 4:
				return R.string.passwords_differ;
			case WebService.Status.INVALID_CREDENTIALS:
				return R.string.invalid_user_or_password;
			case WebService.Status.USER_ALREADY_EXISTS:
				return R.string.user_already_exists;
			case WebService.Status.NOT_LOGGED_IN:
				return R.string.not_logged_in;
			case WebService.Status.FORBIDDEN:
			// Both forbidden statuses show the same login failure text.
			case WebService.Status.CONTENT_FORBIDDEN:
				return R.string.user_login_failed;
			case WebService.Status.INVALID_PARAMETERS:
				return R.string.user_register_failed;
			case WebService.Status.ERROR:
				return R.string.app_internal_error;
			default:
				// 0 and -1 (no valid answer) and any other status of the server
				return R.string.network_error;
		}
	}
}
