/*
 * Inflates its layout into itself, then finds the text field and the clear button in it; the
 * button empties the field and getText reads the field's current content.
 */
package sg.elrerio.mobile.model;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import sg.elrerio.mobile.R;

/**
 * A text field with a button beside it that empties the field.
 */
public class ClearableEditText extends RelativeLayout {

	public EditText edit_text;
	Button btn_clear;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With this as root and attachToRoot true, the inflated views become children of this
		// layout, so the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.clearable_edit_text, this, true);
		edit_text = (EditText) findViewById(R.id.clearable_edit);
		btn_clear = (Button) findViewById(R.id.clearable_button_clear);
		btn_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				edit_text.setText("");
			}
		});
	}

	public Editable getText() {
		return edit_text.getText();
	}
}
