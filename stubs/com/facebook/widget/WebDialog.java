// Stand-in for the Facebook Android SDK 3 (com.facebook.widget): the feed dialog is a plain dialog
// showing the story's name and description with Share and Cancel. Share completes with a Bundle
// holding a generated "post_id", Cancel with FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The session is ignored here, while the SDK's builder uses it to authorize the post.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, params, listener);
		}
	}

	private WebDialog(Context context, Bundle params, final OnCompleteListener listener) {
		super(context);
		setTitle("Post to Facebook");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView story = new TextView(context);
		story.setText(params.getString("name") + "\n" + params.getString("description"));
		layout.addView(story);
		Button share = new Button(context);
		share.setText("Share");
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				Bundle values = new Bundle();
				// The post_id is the current time in milliseconds, not an id from Facebook, and
				// nothing is actually posted.
				values.putString("post_id", String.valueOf(System.currentTimeMillis()));
				listener.onComplete(values, null);
			}
		});
		layout.addView(share);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
		layout.addView(cancel);
		setContentView(layout);
	}
}
