/*
 * A row for a list that mixes row kinds: getView inflates the header layout only when no recycled
 * view is given, then sets the section text, and getViewType reports the HEADER_ROW ordinal so an
 * adapter recycles only header views into it.
 */
package sg.elrerio.mobile.table;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import sg.elrerio.mobile.R;

/**
 * A section title in the places list.
 */
public class HeaderRow implements Row {

	private final String text;
	private final LayoutInflater inflater;

	public HeaderRow(LayoutInflater inflater, String text) {
		this.inflater = inflater;
		this.text = text;
	}

	@Override
	public View getView(View convertView) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.header, null);
		}
		((TextView) view.findViewById(R.id.tv_header)).setText(text);
		return view;
	}

	@Override
	public int getViewType() {
		return RowType.HEADER_ROW.ordinal();
	}
}
