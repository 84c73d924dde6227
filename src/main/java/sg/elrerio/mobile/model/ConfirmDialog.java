package sg.elrerio.mobile.model;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import sg.elrerio.mobile.R;

/**
 * A dialog with a title, a prompt and two buttons. Created with a second argument (any value,
 * callers pass null) it has one button only, and cdnegativeButton stays null. Callers set the
 * button listeners themselves; until one is set, the negative button dismisses the dialog.
 */
public class ConfirmDialog extends Dialog {

	public Button cdpositiveButton;
	public Button cdnegativeButton;
	private TextView title, prompt;

	public ConfirmDialog(Context context) {
		super(context, R.style.CustomDialogTheme);
		setContentView(R.layout.decision_dialog);
		title = (TextView) findViewById(R.id.cdtitle);
		prompt = (TextView) findViewById(R.id.cdprompt);
		cdpositiveButton = (Button) findViewById(R.id.btnOk);
		cdnegativeButton = (Button) findViewById(R.id.btnCancel);
		cdnegativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public ConfirmDialog(Context context, Object singleButton) {
		super(context, R.style.CustomDialogTheme);
		setContentView(R.layout.decision_dialog_single);
		title = (TextView) findViewById(R.id.cdtitle);
		prompt = (TextView) findViewById(R.id.cdprompt);
		cdpositiveButton = (Button) findViewById(R.id.cdbuttonpositive);
	}

	public void setContents(String titleText, String message) {
		setTitle(titleText);
		setMessage(message);
	}

	public void setButtonsContents(String positive, String negative) {
		cdpositiveButton.setText(positive);
		cdnegativeButton.setText(negative);
	}

	@Override
	public void setTitle(CharSequence titleText) {
		title.setText(titleText);
	}

	public void setMessage(String message) {
		prompt.setText(message);
	}

	public void setPositiveButtonText(String text) {
		cdpositiveButton.setText(text);
	}
}
