/*
 * Builds the list row for one place. When no recycled view is given, it inflates the row layout,
 * caches the child views in a ViewHolder and stores that holder as the view's tag. The place's
 * name and icon are bound on every call. The add or remove button image follows the favorite flag,
 * and the button is shown only when favorites are being managed. getViewType reports the ITEM_ROW
 * ordinal as this row's view type.
 */
package sg.elrerio.mobile.table;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.Place;

public class ItemRow implements Row {

	    private final Place place;
	    private final LayoutInflater inflater;
	    private AQuery aq;
	    private boolean manageFavorites;
	    private boolean favorite;
	    
	    ImageView caret;
	    ImageView addBtn;

	    public ItemRow(LayoutInflater inflater, Place place, boolean manageFavorites, boolean favorite){
	        this.place = place;
	        this.inflater = inflater;
	        this.manageFavorites = manageFavorites;
	        this.favorite = favorite;
	    }

	    public Place getPlace(){
	        return place;
	    }
	    
	    @Override
	    public View getView(View convertView) {
	        View view;
	        
	        ViewHolder holder;
	        // A null convertView means there is nothing to reuse, so the layout is inflated and
	        // its children are looked up once. Otherwise the holder saved in the tag is read back.
	        if(convertView == null){
	        	ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.row, null);
	        	addBtn = (ImageView) parent.findViewById(R.id.iv_add);
	        	addBtn.setImageResource(favorite ? R.drawable.remove : R.drawable.add_place);
	
	        	view = parent;
	            holder = new ViewHolder((ImageView) parent.findViewById(R.id.icon), addBtn, caret,
	                    (TextView) parent.findViewById(R.id.title),
	                    (TextView) parent.findViewById(R.id.detail));
	            parent.setTag(holder);
	        } else {
	            view = convertView;
	            holder = (ViewHolder) view.getTag();
	        }

	        // The binding below runs for both new and recycled views, because a recycled view may
	        // still show another place's name, icon and button state.
	        aq = new AQuery(view);
	        ImageView imgView = ((ImageView) view.findViewById(R.id.iv_add));
	        imgView.setImageResource(this.favorite ? R.drawable.remove : R.drawable.add_place);
	        
	        caret = (ImageView) view.findViewById(R.id.caret);
	        // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
	        imgView.setVisibility((manageFavorites) ? View.VISIBLE : View.GONE);
	        holder.titleView.setText(place.name);
	        aq.id(holder.iconView).image(place.icon);
	        return view;
	    }

	    @Override
	    public int getViewType(){
	        // This is 1, because ITEM_ROW is the second constant of RowType; reordering that enum
	        // changes the value.
	        return RowType.ITEM_ROW.ordinal();
	    }

	    private static class ViewHolder {
	        final ImageView iconView;
	        final ImageView addButton;
	        final ImageView caret;
	        final TextView titleView;
	        final TextView detailView;

	        private ViewHolder(ImageView iconView,
								ImageView addButton,
								ImageView caret,
	                           TextView titleView,
	                           TextView detailView) {
	            this.iconView = iconView;
	            this.addButton = addButton;
	            this.caret = caret;
	            this.titleView = titleView;
	            this.detailView = detailView;
	        }
	    }
	}
