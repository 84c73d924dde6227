/*
 * Contract for a list row: it builds or reuses its view and reports an integer view type.
 */
package sg.elrerio.mobile.table;

import android.view.View;

public interface Row {
	public View getView(View convertView);
	public int getViewType();
}
