/*
 * Builds the about screen: it sets the activity title, makes the long body text scrollable and
 * wires three social icons to outside links. Twitter goes through openSocialLink, which tries the
 * app scheme before falling back to the web address. Facebook and Instagram launch a web address
 * straight away.
 */
package com.jaltatia.ecobici.map;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.R;

public class AboutFragment extends Fragment {

    // Tries the app link first and falls back to the web link.
    private void openSocialLink(String webUrl, String appUrl){
        Intent someIntentOnWeb;
        try{
            someIntentOnWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
            this.startActivity(someIntentOnWeb);
        } catch (Exception e){
            // An app URI with no installed handler makes startActivity throw
            // ActivityNotFoundException, which lands here. A failure of this second launch is not
            // caught.
            someIntentOnWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            this.startActivity(someIntentOnWeb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title belongs to the host activity, so it stays after this fragment is replaced
        // unless the next fragment sets its own.
        this.getActivity().setTitle(this.getResources().getString(R.string.about_appname));
        // attachToRoot is false because the fragment manager attaches the returned view. The cast
        // needs the layout root to be a LinearLayout.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.about_view, container, false);
        TextView tv = (TextView) rootView.findViewById(R.id.full_text);
        // Without a movement method, a plain TextView clips overflowing text instead of scrolling
        // it.
        tv.setMovementMethod(new ScrollingMovementMethod());
        ImageView tw = (ImageView) rootView.findViewById(R.id.twitter);
        tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialLink("https://twitter.com/#!/ecobici", "twitter://user?screen_name=ecobici");
            }
        });

        ImageView fb = (ImageView) rootView.findViewById(R.id.fb);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the Twitter icon, this one makes no app-first attempt.
                Intent someIntentOnWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/#!/ecobici"));
                startActivity(someIntentOnWeb);
            }
        });

        ImageView ig = (ImageView) rootView.findViewById(R.id.instagram);
        ig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent someIntentOnWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/ecobicicdmx"));
                startActivity(someIntentOnWeb);
            }
        });

        return rootView;
    }
}
