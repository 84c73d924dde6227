/*
 * Fills a list row for each mutual friend with that friend's name and a profile picture downloaded
 * from graph.facebook.com using the friend's id.
 */
package sg.elrerio.mobile.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import sg.elrerio.mobile.R;

/**
 * names and ids are parallel arrays. The count comes from ids, so names must be at least as
 * long.
 */
public class MutualFriendsAdapter extends ArrayAdapter<String>
{
	private final Context context;
	private final String[] ids, names;
	/**
	 * Overwritten on every getView call, so it holds only the most recent row's image view.
	 */
	ImageView imageView;

	public MutualFriendsAdapter(Context context, String[] names, String[] ids)
	{
	    super(context, R.layout.mutual_friends, ids);
	    this.context = context;
	    this.ids = ids;
	    this.names = names;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call; convertView is never reused.
	    View rowView = inflater.inflate(R.layout.mutual_friends_list, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.tvName);
	    textView.setText(names[position]);
	    imageView = (ImageView) rowView.findViewById(R.id.photo);
	    String temp = "http://graph.facebook.com/" + ids[position] + "/picture";
	    URL imgValue;
		try {
			imgValue = new URL(temp);
			// The picture is downloaded synchronously inside getView; on a bad URL or IOException
			// the row keeps the layout's default image.
			InputStream in = imgValue.openConnection().getInputStream();
			Bitmap img = BitmapFactory.decodeStream(in);
			in.close();
			imageView.setImageBitmap(img);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	    
	   
	    return rowView;
	}

}
