/*
 * A screen of four buttons that each open a fixed web address in an outside viewer. One shared
 * listener tells the buttons apart by comparing the clicked view with the stored fields, and
 * starts an ACTION_VIEW intent for the match. The fields are assigned in onCreateView, which also
 * sets fonts and the styled label of one button.
 */
package com.rallemex;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class ResourcesFragment extends Fragment {
	
	/**
	 * Matching is by object identity against the fields below; a view matching none of them does
	 * nothing.
	 */
	private View.OnClickListener linkButtonClickListener = new View.OnClickListener() {
	       public void onClick(View v) {
	           if(v==bcpsOneButton)
	           {
	        	   Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse("https://portal.schooldistrict.example/"));
	        	   startActivity(intent);
	           }
	           else if(v==lunchMenusButton)
	           {
	        	   Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse("http://menus.schooldistrict.example/"));
	        	   startActivity(intent);
	           }
	           else if(v==teamBcpsWebsiteButton)
	           {
	        	   Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse("http://www.schooldistrict.example/"));
	        	   startActivity(intent);
	           }
	           else if (v==parentUniversityWebsiteButton)
	           {
	        	   Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse("http://www.schooldistrict.example/parentu/"));
	        	   startActivity(intent);	        	   
	           }
	       }
	  };
	
	private ImageButton bcpsOneButton;
	private Button lunchMenusButton;
	private Button teamBcpsWebsiteButton;
	private Button parentUniversityWebsiteButton;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			// We are not going to have a UI
			return null;
		}
		
		View view = inflater.inflate(R.layout.fragment_resources, container, false);
	
		bcpsOneButton = view.findViewById(R.id.bcps_one_button);
	    bcpsOneButton.setOnClickListener(linkButtonClickListener);
	    
	    lunchMenusButton = view.findViewById(R.id.lunch_menus_button);
	    // The typeface is requested by family name and falls back to the system default when that
	    // family does not exist.
	    lunchMenusButton.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
	    lunchMenusButton.setOnClickListener(linkButtonClickListener);
	    
	    teamBcpsWebsiteButton = view.findViewById(R.id.team_bcps_website_button);
	    teamBcpsWebsiteButton.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
	    teamBcpsWebsiteButton.setOnClickListener(linkButtonClickListener);
	    
	    parentUniversityWebsiteButton = view.findViewById(R.id.parent_university_website_button);
	    parentUniversityWebsiteButton.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
	    parentUniversityWebsiteButton.setOnClickListener(linkButtonClickListener);
	    
	    // The label is parsed as HTML so the second word shows in bold; this replaces any text
	    // from the layout.
	    teamBcpsWebsiteButton.setText(Html.fromHtml("TEAM<b>SCHOOLS</b> Website"));

		return view;
	}
}
