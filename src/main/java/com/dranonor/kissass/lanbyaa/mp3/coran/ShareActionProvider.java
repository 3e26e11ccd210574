package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.Context;
import android.content.Intent;

/**
 * The share item's provider (named by the options menu): a(String) sets the share history file
 * name, a(Intent) the share intent.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
	public ShareActionProvider(Context context) {
		super(context);
	}

	public void a(String historyFileName) {
		setShareHistoryFileName(historyFileName);
	}

	public void a(Intent intent) {
		setShareIntent(intent);
	}
}
