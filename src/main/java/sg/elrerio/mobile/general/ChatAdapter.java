/*
 * Keeps two parallel lists, message text and its direction, which add grows together and the list
 * view reads as rows of two view types. getItemViewType returns the direction's enum ordinal, so a
 * recycled view handed back to getView already has that position's layout; getView inflates only
 * when nothing is recycled and always sets the text.
 */
package sg.elrerio.mobile.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.table.MessageType;

/**
 * The chat lines: the companion's messages use the incoming layout, the user's own the outgoing
 * layout.
 */
public class ChatAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Index i here and index i in types describe the same message; add is the only writer, so both
	 * lists stay the same length.
	 */
	private final ArrayList<String> messages = new ArrayList<String>();
	private final ArrayList<MessageType> types = new ArrayList<MessageType>();

	public ChatAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Appends a message; incoming is true for the companion's, false for the user's own.
	 */
	public void add(String message, boolean incoming) {
		messages.add(message);
		types.add(incoming ? MessageType.INCOMING_MSG : MessageType.OUTGOING_MSG);
		// Makes the list view ask getCount again and redraw with the new row.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public String getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every ordinal getItemViewType can return, since the list view expects view
		// types from 0 to this count minus one.
		return MessageType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return types.get(position).ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The layout is chosen only when inflating: the list view recycles by view type, so a
			// convertView here already uses the right layout.
			int layout = types.get(position) == MessageType.INCOMING_MSG ? R.layout.incoming : R.layout.outgoing;
			view = inflater.inflate(layout, parent, false);
		}
		((TextView) view.findViewById(R.id.message)).setText(messages.get(position));
		return view;
	}
}
