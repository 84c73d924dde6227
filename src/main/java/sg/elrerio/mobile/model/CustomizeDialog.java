package sg.elrerio.mobile.model;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import sg.elrerio.mobile.R;

/**
 * A message dialog with a title, a message and an OK button that closes it.
 */
public class CustomizeDialog extends Dialog {

	private TextView title, message;

	public CustomizeDialog(Context context) {
		super(context, R.style.CustomDialogTheme);
		setContentView(R.layout.dialog_view);
		title = (TextView) findViewById(R.id.dialogTitle);
		message = (TextView) findViewById(R.id.dialogMessage);
		Button okButton = (Button) findViewById(R.id.OkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void setTitle(CharSequence titleText) {
		title.setText(titleText);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	/**
	 * Same as setMessage: the text is shown exactly as given.
	 */
	public void setMessageOriginal(String text) {
		message.setText(text);
	}
}
