package com.jaltatia.ecobici.incidence;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.tasks.AuthTask;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.UiUtils;
import com.jaltatia.ecobici.util.payload.CommentPayload;

import org.json.JSONObject;

/**
 * This screen allows the user to send a general comment
 *
 */
public class IncidenceCommentFragment extends Fragment {
	
	private EditText commentary;
	/**
	 * Sent as the third argument to AuthTask.execute to mark the request as a comment.
	 */
	private final String commentType = "INC_COMMENT";
	
	/**
	 * Checks that input data is correct before sending it through the network
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		AppServices.getApiClient().register(this);
		RelativeLayout tr = (RelativeLayout) inflater.inflate(R.layout.incidence_comments, container, false);
		
		//Send Data
		TextView tv = (TextView)tr.findViewById(R.id.incidence_send);
		commentary = (EditText)tr.findViewById(R.id.comment);
		
		//Listener to trigger the network checks and data sending
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty or whitespace-only comments are rejected with an error and hint. Nothing
				// is sent.
				if(commentary.getText().toString().trim().equals("")){
					commentary.setError(getActivity().getResources().getString(R.string.empty_comment_alert));
					commentary.setHint(getActivity().getResources().getString(R.string.empty_comment_mg));
				}else{
					if(UiUtils.isNetworkAvailable(getActivity())){
						
						CommentPayload commentPayload = new CommentPayload(getActivity());
						// The payload uses the untrimmed text. Trimming only applies to the empty
						// check.
						JSONObject payload = commentPayload.buildCommentJson(commentPayload.createComment(commentary.getText().toString()));
						
						SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
						// is_logged defaults to false, so an absent key shows the login dialog.
						if (settings.getBoolean("is_logged", false)){
							AuthTask at = new AuthTask(getActivity(), payload);
							at.execute("", "", commentType);
						}else {
							LoginDialog loginDialog = new LoginDialog(getContext(), commentType, payload, false);
							loginDialog.show();
							// The dialog sends the report after login; is_logged is also re-read
							// right after the dialog is shown.
							if(getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("is_logged", false)){
								AuthTask at = new AuthTask(getActivity(), payload);
								at.execute("", "", commentType);
							}
						}
						 
					}else{
						UiUtils.showInternetDialog(getActivity());
					}
				}
			}
		});
		
		//Set Custom Font
		String fontStyle = getResources().getString(R.string.font_regular);
		Typeface tfn = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + fontStyle);
		
		commentary.setTypeface(tfn);
		
		return tr;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
    }
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Pairs with the register call in onCreateView.
	    AppServices.getApiClient().unregister(this);
	}
	
}
