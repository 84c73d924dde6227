package sg.elrerio.mobile.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.Place;
import sg.elrerio.mobile.table.HeaderRow;
import sg.elrerio.mobile.table.ItemRow;
import sg.elrerio.mobile.table.Row;
import sg.elrerio.mobile.table.RowType;

public class PlacesAdapter extends BaseAdapter{
	
	public static final String KEY_FAVORITE="favoritePlaces";

    // header1 is used for the first parameter in headers
    // header2 is used for 2nd parameter in headers
    final Row header1;
    Row header2 = null;

	final ArrayList<Row> rows = new ArrayList<Row>();
	final LayoutInflater inflater;

    private static final int NUM_OF_HEADERS = 2;      // number of headers
    private boolean favorite = false;
    private boolean manageFavorites;
    private ArrayList<Place> places1;
    private ArrayList<Place> places2;

    public PlacesAdapter(List<String> headers, Context context){
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.header1 = new HeaderRow(inflater, headers.get(0));

        // Favorites mode depends only on the first header text, compared ignoring case.
        this.favorite = headers.get(0).equalsIgnoreCase("Favorites");

		rows.add(header1); // add first header well before data is filled in.
        if(headers.size() > 1){
            this.header2 = new HeaderRow(inflater, headers.get(1));
            rows.add(header2);
        }
	}
	
	/*
	 * add the possible searched results to adapter
	 */
	public void fillAdapter(ArrayList<Place> places1, ArrayList<Place> places2, boolean manageFavorites){
        this.manageFavorites = manageFavorites;
		// header1 is re-added first so it always stays at position 0.
		rows.clear();  // This also removes the headers, they are added again below
		rows.add(header1); // add first header
		// use {@link Place} as parameters to create each ItemRow of search results
        if(favorite){
            // Favorites mode ignores the places1 argument and always rebuilds from the stored
            // favorites.
            places1 = Place.toListFromString(getFavorites());
            for(Place place : places1)
                rows.add(new ItemRow(inflater, place, manageFavorites, true));
        }else{
            for (Place place : places1) {   // fill adapter with elements in places1
                rows.add(new ItemRow(inflater, place, manageFavorites, false));
            }
        }
        if(header2 != null){
            rows.add(header2);  // add 2nd header
            for (Place place : places2) {   // element in places2
                rows.add(new ItemRow(inflater, place, manageFavorites, false));
            }
        }
        this.places1 = places1;
        this.places2 = places2;
		notifyDataSetChanged();
	}
	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType can return, or recycled views could be handed to
		// the wrong row kind.
		return RowType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) { // Distinguish between 'headers' and 'non-headers'
		return rows.get(position).getViewType();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Row getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        Row row = null;
        row = rows.get(position);

        if(row instanceof ItemRow){
            convertView = row.getView(convertView);

            // The listener is set again on every call because views are recycled, and each one
            // captures this row's position.
            convertView.findViewById(R.id.iv_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check for favorites, remove if necessary. check for existing, add if necessary
                    int favoritePlacesLength = places1.size();      // size of the first list
                    // Rows are laid out as header1 at 0, the places1 items, then header2 at
                    // places1.size() + 1.
                    if(position <= 0 || position == (favoritePlacesLength + 1))  // if one of the headers
                        return;

                    int pos = position-NUM_OF_HEADERS;       // offset for the headers
                    if(pos < places1.size()){       // if it is in places1
                        // remove
                        Place placeSelected = places1.get(pos+1);
                        places1.remove(placeSelected);
                        // The list is saved before the rebuild because, in favorites mode,
                        // fillAdapter reloads the first list from preferences rather than using
                        // the list passed in.
                        cacheFavoritePlaces(places1);
                        fillAdapter(places1, places2, manageFavorites);

                    }else{          // if it is in places2
                        // Worked example: with 3 places in places1, position 5 gives pos 3, minus
                        // 3 is index 0 of places2.
                        pos -= favoritePlacesLength;
                        Place placeSelected = places2.get(pos);
                        boolean hasItem = false;
                        for(int i=0; i<places1.size(); i++){
                            // Duplicates are matched by exact equality of both coordinates, so a
                            // place is added only when no stored place has the same latitude and
                            // longitude.
                            if(places1.get(i).latitude == placeSelected.latitude &&
                                    places1.get(i).longitude == placeSelected.longitude){
                                hasItem = true;
                                break;
                            }
                        }
                        if(!hasItem){
                            places1.add(placeSelected);
                            // Stored before the rebuild so the reload in favorites mode picks up
                            // the added place.
                            cacheFavoritePlaces(places1);
                        }
                        fillAdapter(places1, places2, manageFavorites);
                    }
                }
            });
        }else {
            // The only non-item rows are header1 at 0 and header2.
            if (position == 0) {
                convertView = header1.getView(convertView);
            } else {
                convertView = header2.getView(convertView);
            }
        }
        return convertView;
	}

    public static void cacheFavoritePlaces(ArrayList<Place> places){
        String strPlaces = Place.toStringOfPlaces(places);
        System.out.println(strPlaces);
        ElrerioApplication.editPreferences().putString(KEY_FAVORITE, strPlaces).commit();
    }


    public static boolean hasCachedFavorites(){
        return ElrerioApplication.preferences.contains(KEY_FAVORITE);
    }

    public static String getFavorites(){
        return ElrerioApplication.preferences.getString(KEY_FAVORITE, null);
    }

    public static void clearFavorites(){
        ElrerioApplication.editPreferences().remove(KEY_FAVORITE).commit();
    }
}
