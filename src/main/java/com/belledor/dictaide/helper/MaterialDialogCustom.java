/*
 * Builds dialog builders with an optional bold, uppercase grey custom title and an optional
 * message; the resource-id overload turns ids into strings and hands off to the string overload.
 */
package com.belledor.dictaide.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belledor.dictaide.R;

public class MaterialDialogCustom {

	public MaterialDialogCustom() {

	}

	public void result() {

	}

	/**
	 * A value of -1 for either id means none; it becomes an empty string, which the string
	 * overload treats as absent.
	 */
	public static AlertDialog.Builder basic(Context context, int title, int message, boolean light) {
		String _title = "";
		String _message = "";
		
		if (title != -1)
			_title = context.getString(title);
		if (message != -1)
			_message = context.getString(message);

		return basic(context, _title, _message, light);
	}

	/**
	 * An empty title or message leaves that part unset on the returned builder.
	 */
	public static AlertDialog.Builder basic(Context context, String title, String message, boolean light) {		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.DialogTheme_Light);
		if (!title.equals("")) {
			TextView customTitle = new TextView(context);
			customTitle.setPadding(40,40,0,10);
			customTitle.setTypeface(null, Typeface.BOLD);
			customTitle.setTextSize(21);
			customTitle.setTextColor(0xff606060);
			customTitle.setAllCaps(true);
			customTitle.setText(title);
			alertDialog.setCustomTitle(customTitle);
		}
		if (!message.equals(""))
			alertDialog.setMessage(message);
		return alertDialog;
	}
}
