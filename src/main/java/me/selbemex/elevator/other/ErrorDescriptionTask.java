/*
 * Shows a non-cancelable error dialog holding the message given to the constructor, using either
 * an Activity or a Context. onPreExecute creates the dialog builder, so the dialog needs the task
 * to run through execute. doInBackground turns the arguments into a string, which is only logged,
 * and onPostExecute passes it to showError, which shows the stored error.
 */
package me.selbemex.elevator.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.Arrays;

import me.selbemex.elevator.R;

public class ErrorDescriptionTask extends AsyncTask {
	static String logTag = "##ErrorDesTask";
	AlertDialog.Builder dialogBuilder;
	Context context;
	Activity activity;

	public ErrorDescriptionTask(Activity activity, String error) {
		this.activity = activity;
		this.error = error;
	}

	private String error;

	public ErrorDescriptionTask(Context context, String error) {
		this.context = context;
		this.error = error;
	}


	/**
	 * This returns a text form of the arguments, for example "[a, b]". The dialog never shows it.
	 */
	protected String describeArgs(String... args) {
		Log.e(logTag, "doInBackground: " + Arrays.toString(args));
		return Arrays.toString(args);
	}

	protected void showError(String errorDescription) {
		Log.e(logTag, "onPostExecute: " + error);
		super.onPostExecute(errorDescription);
		// dialogBuilder is null unless onPreExecute has run first.
		dialogBuilder.setTitle(R.string.whooops)
				.setMessage(error)
				.setIcon(R.drawable.ic_barrier)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = dialogBuilder.create();
		alert.show();
	}

	@Override protected Object doInBackground(Object[] objects) {
		// Every argument must be a String, or the copy into String[] throws ArrayStoreException.
		return describeArgs(Arrays.copyOf(objects, objects.length, String[].class));
	}

	@Override protected void onPostExecute(Object o) {
		showError((String) o);
	}

	@SuppressLint("RestrictedApi")
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The Activity constructor is preferred when it was used. Otherwise the Context from the
		// other constructor is used.
		if (activity != null) {
			dialogBuilder = new AlertDialog.Builder(activity);
		} else {
			dialogBuilder = new AlertDialog.Builder(context);
		}
	}
}
