/*
 * Collects a star rating and an optional comment for a finished ride, sends them to the server,
 * then offers to share the ride through a Facebook feed dialog. onRatingChanged keeps the score
 * label and the reason field in step with the bar and stores the value in ratings, which the done
 * button checks before submitting. The share prompt opens as soon as the request is started, and a
 * successful reply is silent. Declining the prompt and a completed post both navigate the same
 * way: Status goes into tab_2 on the back stack, FindARide goes into tab_1, and tab 0 is selected.
 */
package sg.elrerio.mobile.general;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

public class RatingActivity extends Fragment implements RatingBar.OnRatingBarChangeListener, View.OnTouchListener {
	CustomizeDialog customizeDialog;

	private RatingBar mRatingBar;
	private TextView mRatingText;
	private TextView mReasonLabel;
	private EditText mReasonText;
	
	/**
	 * Last value passed to onRatingChanged. The done button reads this field, while submitRating
	 * reads the bar directly.
	 */
	float ratings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pair_rating, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
				
		mRatingText = (TextView) getView().findViewById(R.id.rating_text);
		mReasonLabel = (TextView) getView().findViewById(R.id.reason_label);
		mReasonText = (EditText) getView().findViewById(R.id.reason_text);
		mRatingBar = (RatingBar) getView().findViewById(R.id.rating_bar);
		mRatingBar.setOnRatingBarChangeListener(this);
		mRatingBar.setOnTouchListener(this);
		// Set after both listeners are attached, so that when this changes the bar's value,
		// onRatingChanged runs and the label and reason field match the five-star default.
		mRatingBar.setRating(5);				 
        
		ImageButton doneButton = (ImageButton) getView().findViewById(R.id.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean success = true;
				// A score below 2 makes a comment mandatory: with an empty reason box the error
				// dialog is shown and nothing is sent. For example, 1.5 with no text stops here,
				// while 2.0 passes without a comment.
				if (ratings<2){
					if(mReasonText.getText().toString().length()>0){
						success = true;
					} else {
						customizeDialog = new CustomizeDialog(getActivity());
						customizeDialog.setTitle("User Comment Error");
						customizeDialog.setMessage("Please add your experience.");
						customizeDialog.show();
						success = false;
					}
				}
				if(success){
					// The request is only started here; the share prompt below opens without
					// waiting for its reply.
					submitRating();			
										
					//confirm facebook sharing
					final ConfirmDialog cd = new ConfirmDialog(getActivity());									
					cd.setContents("Share In Facebook", "Would you like to share your ride on facebook?");									
					cd.setButtonsContents("Share!", "No");
					
					// publishStory opens the feed dialog only when a Facebook session is active,
					// so without one this just closes the prompt and stays on this screen.
					cd.cdpositiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {         
                            publishStory();
                            cd.dismiss();
                        }
                    });
					
					cd.cdnegativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {         
                            cd.dismiss();
                            // Status goes into tab_2 on the back stack. executePendingTransactions
                            // runs that at once, so it completes before tab_1 is replaced and the
                            // first tab is selected.
                            getFragmentManager().beginTransaction()
								.replace(R.id.tab_2, new Status())
								.addToBackStack("aa")
								.commit();
							getFragmentManager().executePendingTransactions();
							getFragmentManager().beginTransaction()
								.replace(R.id.tab_1, new FindARide())								
								.commit();
							TabMain.mTabHost.setCurrentTab(0);
                        }
                    });
					cd.show();
				}				
			}
		});	
	}
	
	/**
	 * Sends the bar's current rating and the comment box text, which may be empty for scores of 2
	 * and above, with the stored Facebook and user ids. Only the failure overload that carries a
	 * JSON body reports anything; the other callbacks do nothing.
	 */
	private void submitRating() {
		String fbID = UserInfo.getInstance().getFbId();
		String userID = UserInfo.getInstance().getUserId();
		float rating = mRatingBar.getRating();
		String comment;
		
		comment = mReasonText.getText().toString();
		
		ElreRioClient.addRating(fbID, userID, rating, comment ,new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				}
	
			@Override
			public void onFinish() {		
			}
	
			@Override
			public void onSuccess(JSONObject response) {
			}
	
			@Override
			public void onFailure(Throwable e) {
			
			}
			
			@Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // the dialog is only created on the comment error path
                if (customizeDialog == null) {
                    customizeDialog = new CustomizeDialog(getActivity());
                }
                customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later.");
				customizeDialog.show();
            }					
		});
		
		
	}
	
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		
		this.ratings = rating;
		
		this.mRatingText.setText(String.format("%.1f", rating));
		// Scores above 2 hide the reason label and box, and 2 or less shows them. Hiding does not
		// clear the box, so text typed earlier is still sent by submitRating.
		if (rating > 2.0f) {
			mReasonLabel.setVisibility(View.INVISIBLE);
			mReasonText.setVisibility(View.INVISIBLE);
		} else {
			mReasonLabel.setVisibility(View.VISIBLE);
			mReasonText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Re-applies the current value on every touch event, so the label and reason field refresh
		// even when the value has not changed. Returning false leaves the touch for the bar to
		// handle normally.
		onRatingChanged(mRatingBar, mRatingBar.getRating(), true);
		return false;
	}
	
	
	//FACEBOOK SHARING METHODS
	private void publishStory() {
		   Session session = Session.getActiveSession();
		    if (session != null){
	    	
		        // Show the feed dialog
		    	publishFeedDialog();
		      
		   }
	}
	//POST DIALOG
	 private void publishFeedDialog() {	       		         
	        // Keys are feed dialog parameters, and the description embeds the stored first and
	        // last name.
	        Bundle params = new Bundle();
	        params.putString("name", "Split-it! Taxi Sharing App");
	        params.putString("caption", "Split-it! for Android.");
	        
	        String firstName = UserInfo.getInstance().getFname();
	        String lastName = UserInfo.getInstance().getLname();
	        
	        params.putString("description", firstName+" "+lastName+" has just shared a taxi ride using Split-It! saving time, money and the environment!");
	        params.putString("link", "http://www.facebook.com/sample.page");
	        params.putString("picture", "http://www.app.example/images/220width.png");

	        WebDialog feedDialog = (
	            new WebDialog.FeedDialogBuilder(getActivity(),
	                Session.getActiveSession(),
	                params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values,
	                    FacebookException error) {
	                    // A successful post leads to the same navigation as declining the share
	                    // prompt. Cancelling with the close button, or any other error, only shows
	                    // a toast and leaves this screen open.
	                    if (error == null) {
	                        values.getString("post_id");
							getFragmentManager().beginTransaction()
								.replace(R.id.tab_2, new Status())
								.addToBackStack("aa")
								.commit();
							getFragmentManager().executePendingTransactions();
							getFragmentManager().beginTransaction()
								.replace(R.id.tab_1, new FindARide())								
								.commit();
							TabMain.mTabHost.setCurrentTab(0);
	                    } else if (error instanceof FacebookOperationCanceledException) {
	                        // User clicked the "x" button
	                        Toast.makeText(getActivity().getApplicationContext(), 
	                            "Publish cancelled", 
	                            Toast.LENGTH_SHORT).show();
	                    } else {
	                        // Generic, ex: network error
	                        Toast.makeText(getActivity().getApplicationContext(),
	                            "Error posting story", 
	                            Toast.LENGTH_SHORT).show();
	                    }
	                }

	            })
	            .build();
	        feedDialog.show();
	    }
	  
	@Override
	public void onResume() {
		super.onResume();		
		Log.d("RatingActivity", "resume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("RatingActivity", "pause");
	}	
}
