/*
 * Opens a single article of an issue in ReaderActivity, passing the issue and the article id as
 * intent extras. A null issue shows an unknown-error toast, and no activity starts.
 */
package ru.fensazo.android.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.object.IssueObject;

public abstract class Articles {

	public static void openInReader(Context context, IssueObject issue, int articleId) {
		if (issue == null) {
			Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_SHORT).show();
			return;
		}		
		Intent intent = new Intent(context, ReaderActivity.class);
		Gson gson = new Gson();
		// Gson turns the issue's fields into a JSON string, so the extra needs no Parcelable
		// support.
		intent.putExtra("issue", gson.toJson(issue));
		intent.putExtra("articleId", articleId);
		context.startActivity(intent);
	}

}
