/*
 * Shows one kind of news feed in an expandable list whose groups are kept open at all times. Feeds
 * arrive through the setters before the view exists, or through updateUI afterwards. Each time
 * they are turned into an ordered list of groups: the status feed first, when present, then the
 * main feed. The operating feed only lends its first headline, kept in a static field and drawn on
 * the calendar's status row. A child tap is passed to the host activity when it implements
 * ViewDelegate, as a detail view or a web view depending on the feed type.
 */
package com.rallemex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallemex.data.Article;
import com.rallemex.data.Feed;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ListFragment extends Fragment {

	/**
	 * Read from the fragment arguments in onCreate; it decides the header, how rows are drawn and
	 * where a tap leads.
	 */
	protected BcpsEnumType mFeedType;
	/**
	 * The status feed becomes group 0 when non-null and mFeed becomes the next group; the
	 * operating feed never becomes a group.
	 */
	protected Feed mStatusFeed;
	protected Feed mOperatingFeed;
	protected Feed mFeed;
	protected ArrayList<Feed> mFeeds;
	protected ImageLoader imageLoader;

	/**
	 * Static, so it is shared by every instance. getChildView sets it each time it draws the
	 * calendar status row, and isChildSelectable reads it to make that row untappable while it
	 * shows the normal status.
	 */
	private static boolean isNormal = true;

	private BcpsExpListAdapter bcpsExpListAdapter;
	private ExpandableListView expandListView;
	/**
	 * Static headline of the operating feed's first article, drawn under the calendar status row.
	 * It is only overwritten when a non-empty operating feed arrives together with a status feed,
	 * so earlier text stays otherwise.
	 */
	private static String currentNetworkStatus;

	/**
	 * Longer text is cut to 137 characters plus "...", for example a 150-character headline
	 * becomes exactly 140 characters.
	 */
	private static final int MaxStatusLength = 140;

	/**
	 * When the status row's headline equals this, ignoring case, the row is greyed, loses its
	 * disclosure arrow and becomes unselectable.
	 */
	public static final String NORMAL_OPERATING_STATUS = "All schools operating on normal posted schedule.";

	public static final String EXTRA_FEED_TYPE = "com.rallemex.BcpsListFragment.feedType";
	public static final String EXTRA_FEED = "com.rallemex.BcpsListFragment.feed";
	public static final String EXTRA_STATUS_FEED = "com.rallemex.BcpsListFragment.statusFeed";
    
	/**
	 * Each Feed in results is one group and its articles are the children; mFeedType picks the row
	 * style.
	 */
	static class BcpsExpListAdapter extends BaseExpandableListAdapter {
		
		static class ViewHolder {
			TextView childDateText;
			TextView childHlText;
			TextView groupNameText;
			ImageView childImage;
		}

		ImageLoader imageLoader;
		/**
		 * Both constructors call get() right away, and rows call it again while drawing.
		 */
		WeakReference<Context> mContextRef;
		protected BcpsEnumType mFeedType;
		LayoutInflater mLayoutInflater;
		private Feed[] results;

		/**
		 * This constructor leaves mFeedType null, so child rows take the fallback branch and group
		 * views are blank.
		 */
		public BcpsExpListAdapter(Context c, Feed[] results) {
			this.results = results;
			mContextRef = new WeakReference<Context>(c);
			mLayoutInflater = (LayoutInflater) mContextRef.get()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public BcpsExpListAdapter(Context c, BcpsEnumType feedType) {
			mContextRef = new WeakReference<Context>(c);
			mLayoutInflater = (LayoutInflater) mContextRef.get()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mFeedType = feedType;
		}
		
		/**
		 * Caps loaded images at 50dp converted to pixels, for example 100 px at a density of 2.0.
		 * With the context gone the loader is still stored but no cap is set.
		 */
		public void setImageLoader(ImageLoader loader)
		{
			Context c = mContextRef.get();
			
			imageLoader = loader;
			if (c != null) {
				System.out.println(c.getResources().getDisplayMetrics());
				imageLoader.setImageMaxSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, c.getResources().getDisplayMetrics()));
			}
		}

		
		/**
		 * Copies the list into a fresh array, so later changes to the list are not seen until the
		 * next call.
		 */
		public void setResults(ArrayList<Feed> theFeeds) {			
			results = new Feed[theFeeds.size()];
			results = theFeeds.toArray(results);
			notifyDataSetChanged();
		}
		

		public void setResults(Feed[] theFeeds) {			
			results = theFeeds;
			notifyDataSetChanged();
		}
		
		public void setFeedType(BcpsEnumType feedType) {
			this.mFeedType = feedType;
		}

		public Feed[] getResults() {
			return results;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return results[groupPosition].getAnArticle(childPosition);
		}

		/**
		 * Ids are plain positions, which hasStableIds reports as stable.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * A null group counts as having no children.
		 */
		public int getChildrenCount(int groupPosition) {
			int size = 0;
			
			if (results[groupPosition] != null) {
				size = results[groupPosition].getArticlesCount();
			}
			
			return size;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View theView = convertView;
			ViewHolder theHolder;
			if(theView == null) {
				theView = mLayoutInflater.inflate(R.layout.expand_child_row, null);
			}
			
			// The holder is built only for a view without a tag; recycled rows reuse theirs, so
			// fonts are loaded once per view.
			if (theView.getTag() == null) {
				theHolder = new ViewHolder();
				theHolder.groupNameText = theView.findViewById(R.id.group_category);
				
				theHolder.childImage = theView.findViewById(R.id.child_image);

				theHolder.childDateText = theView.findViewById(R.id.child_date);
				theHolder.childDateText.setTypeface(Typeface.createFromAsset(mContextRef.get().getAssets(), "MyriadPro-Bold.otf"));
				theHolder.childHlText = theView.findViewById(R.id.child_hl);
				theHolder.childHlText.setTypeface(Typeface.createFromAsset(mContextRef.get().getAssets(), "MyriadPro-Bold.otf"));
				theView.setTag(theHolder);
			} else {
				theHolder = (ViewHolder)theView.getTag();
			}
			
			// Reads the RSS-style publication date and shows it as MM/dd/yy. A date that does not
			// parse is logged and shown empty.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US);
			SimpleDateFormat sdp = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss z", Locale.US);
			Date tmpDate = null;
			
			try {
				tmpDate = sdp.parse(results[groupPosition].getAnArticle(childPosition).getPubDate());
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			theHolder.childDateText.setText(tmpDate == null ? "" : sdf.format(tmpDate));
			theHolder.childHlText.setText(results[groupPosition].getAnArticle(childPosition).getHeadline());
			
			// Calendar rows never show an image; the first child of group 0 is the status row.
			if (mFeedType == BcpsEnumType.CALENDAR) {
				theHolder.childImage.setVisibility(View.GONE);
				if (groupPosition == 0 && childPosition == 0) {
						 // The cut happens before the comparison with NORMAL_OPERATING_STATUS.
						 if (theHolder.childHlText.getText().toString().length() > MaxStatusLength) {
							theHolder.childHlText.setText(theHolder.childHlText.getText().toString().substring(0, MaxStatusLength - 3) + "...");
						}
						 if(theHolder.childHlText.getText().toString().equalsIgnoreCase(NORMAL_OPERATING_STATUS)) {
								theHolder.childHlText.setTextColor(Color.parseColor("#7F7F7F"));
								theView.findViewById(R.id.disclosure_indicator).setVisibility(View.GONE);
								isNormal = true;
					} else {
						isNormal = false;
						theHolder.childHlText.setTextColor(mContextRef.get().getResources().getColor(R.color.dark_text_color));
						theView.findViewById(R.id.disclosure_indicator).setVisibility(View.VISIBLE);
					}
					
					// A non-empty network status replaces the date text, in larger, padded, dark
					// type; otherwise the date line is hidden.
					if (currentNetworkStatus != null && ! currentNetworkStatus.equalsIgnoreCase("")) {
						theHolder.childDateText.setText(currentNetworkStatus);
						if(theHolder.childDateText.getText().toString().length() > MaxStatusLength){
							 theHolder.childDateText.setText(theHolder.childDateText.getText().toString().substring(0, MaxStatusLength - 3) + "...");
							 
						}
						theHolder.childDateText.setTextColor(mContextRef.get().getResources().getColor(R.color.dark_text_color));
						theHolder.childDateText.setTextSize(17);
						theHolder.childDateText.setVisibility(View.VISIBLE);
						theHolder.childDateText.setGravity(Gravity.LEFT);
						theHolder.childDateText.setPadding(0, 10, 0, 0);
					} else {
						theHolder.childDateText.setVisibility(View.GONE);
						theHolder.childDateText.setTextSize(12);
						theHolder.childDateText.setPadding(0, 0, 0, 0);
					}
				} else {
					// Rows are recycled, so any style the status row set is reset here for the
					// others.
					theView.findViewById(R.id.disclosure_indicator).setVisibility(View.VISIBLE);
					theHolder.childHlText.setTextColor(mContextRef.get().getResources().getColor(R.color.dark_text_color));
					theHolder.childDateText.setGravity(Gravity.LEFT);
					theHolder.childDateText.setVisibility(View.GONE);
					theHolder.childDateText.setTextSize(12);
					theHolder.childDateText.setPadding(0, 0, 0, 0);
				}
				String description = results[groupPosition].getAnArticle(childPosition).getDescription();
				// In group 1 a non-empty description is shown in grey in place of the hidden date.
				if (groupPosition == 1) {
					if (description.length() > 0) {
						theHolder.childDateText.setVisibility(View.VISIBLE);
						theHolder.childDateText.setTextColor(Color.parseColor("#7F7F7F"));
						theHolder.childDateText.setText(description);
					}
				}
			}
			else if (mFeedType == BcpsEnumType.SPOTLIGHT) {
				// The image view shows only for a non-empty URL, but LoadImage is called in every
				// case.
				if (results[groupPosition].getAnArticle(childPosition).getImgUrl() != null && results[groupPosition].getAnArticle(childPosition).getImgUrl().length() != 0) {
					theHolder.childImage.setVisibility(View.VISIBLE);
				} else {
					theHolder.childImage.setVisibility(View.GONE);
				}
				theHolder.childDateText.setVisibility(View.VISIBLE);
				theHolder.childDateText.setGravity(Gravity.RIGHT);
				
				imageLoader.LoadImage(results[groupPosition].getAnArticle(childPosition).getImgUrl(), theHolder.childImage);	
			} else {
				theHolder.childDateText.setVisibility(View.VISIBLE);
				theHolder.childDateText.setGravity(Gravity.RIGHT);
				theHolder.childImage.setVisibility(View.GONE);
			}

			return theView;
		}

		public Object getGroup(int groupPosition) {
			return results[groupPosition].getFeedName();
		}

		public int getGroupCount() {
			return results.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Outside the calendar each group gets a fresh empty View, so no group title shows.
			if (mFeedType != BcpsEnumType.CALENDAR) {
				return new View(mContextRef.get());
			}
			
			View theView = convertView;
			ViewHolder theHolder;
			// The holder is attached only when inflating; a recycled view already carries one.
			if(theView == null) {
				theView = mLayoutInflater.inflate(R.layout.expand_group_row, null);
				
				if (theView.getTag() == null) {
					theHolder = new ViewHolder();
					theHolder.groupNameText = theView.findViewById(R.id.group_category);

					theHolder.groupNameText.setTypeface(Typeface.createFromAsset(mContextRef.get().getAssets(), "HelveticaNeueLTPro-Bd.otf"));

					theView.setTag(theHolder);
				}
			}
			
			theHolder = (ViewHolder)theView.getTag();
			
			if (mFeedType == BcpsEnumType.CALENDAR) {
				theHolder.groupNameText.setVisibility(View.VISIBLE);
				// Titles are fixed by position, not taken from the feed names.
				if (groupPosition == 0) {
					theHolder.groupNameText.setText("Operating Status");
				} else {
					theHolder.groupNameText.setText("Calendar");
				}
			} else {
				theHolder.groupNameText.setVisibility(View.GONE);
			}
			return theView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Only the calendar status row is ever blocked, and only while isNormal, from the
			// latest draw, is true.
			if ((mFeedType == BcpsEnumType.CALENDAR) && (groupPosition == 0) && (childPosition == 0) && isNormal) {
				return false;
			}
			 
			return true;
		}
		
		/**
		 * Called from onDestroy; needs setImageLoader to have run first.
		 */
		public void stopImageLoader()
		{
			imageLoader.stopThread();
		}
	}

	/**
	 * Null when the activity does not implement ViewDelegate, or after detach; taps are then
	 * consumed without effect.
	 */
	private ViewDelegate delegate;

	public enum BcpsEnumType {
		NEWS, CALENDAR, SPOTLIGHT;
		
		/**
		 * Display label for each type; every constant has a case, so the result is never null.
		 */
		public String getString() {
			String result = null;
			
			switch (this) {
			case NEWS:
				result = "News Release";
				break;
				
			case CALENDAR:
				result = "Calendar & Status";
				break;

			case SPOTLIGHT:
				result = "Spotlight";
			}
			
			return result;
		}
	}

	/**
	 * The fragment must be made here: onCreate reads the type from the arguments and would fail on
	 * a fragment without them.
	 */
	public static ListFragment newInstance(BcpsEnumType feedType) {
		ListFragment aFragment = new ListFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_FEED_TYPE, feedType);
		aFragment.setArguments(args);

		return aFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFeedType = (BcpsEnumType) getArguments().getSerializable(EXTRA_FEED_TYPE);
		// One loader per fragment, handed to the adapter and stopped in onDestroy.
		imageLoader = new ImageLoader(getActivity()); 
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof ViewDelegate) {
			delegate = (ViewDelegate) activity;
		}
	}
	
	@Override
	public void onDetach() {
		delegate = null;
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			// We are not going to have a UI
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_tab, container, false);
		expandListView = view.findViewById(R.id.exp_list);

		// Shows feeds that were set before the view existed; with none set, the first updateUI
		// builds the adapter instead.
		if (mFeed != null || mStatusFeed != null || mOperatingFeed != null) {
			displayNewAdapter(mStatusFeed, mOperatingFeed, mFeed);
		}
		return view;
	}
		
	/**
	 * These setters only store the feed; it is shown at the next onCreateView.
	 */
	public void setBcpsFeed(Feed feed) {
		mFeed = feed;
	}
	
	public void setBcpsStatusFeed(Feed feed){
		mStatusFeed = feed;
	}
	public void setBcpsOperatingFeed(Feed feed) {
		mOperatingFeed = feed;
	}
	
	/**
	 * The first call builds the adapter. Later calls only swap the groups, so the header and
	 * listeners are kept, and expand every group, including one added since.
	 */
	public synchronized void updateUI(Feed statusFeed, Feed operatingFeed, Feed feed) {
		// Synchronized, and it needs the view from onCreateView, since both branches use
		// expandListView.
		mStatusFeed = statusFeed;
		mFeed = feed;
		mOperatingFeed = operatingFeed;
		
		if (bcpsExpListAdapter == null) {
			displayNewAdapter(statusFeed, operatingFeed, feed);
		} else {
			mFeeds = new ArrayList<Feed>();
			
			// mStatusFeed was just set to statusFeed, so this is the same check as in
			// displayNewAdapter.
			if (mStatusFeed != null) {
				mFeeds.add(statusFeed);
				if (operatingFeed != null  && operatingFeed.getAllArticles().size() > 0) {
					currentNetworkStatus = operatingFeed.getAnArticle(0).getHeadline();
				}
			}
			if (mFeed != null) {
				mFeeds.add(feed);
			}
			
			bcpsExpListAdapter.setResults(mFeeds);
			// Groups added since the last call start collapsed, so every group is expanded again.
			for (int i = 0; i < bcpsExpListAdapter.getGroupCount(); i++)
				expandListView.expandGroup(i);
		}
		
	}

	
	private void displayNewAdapter(Feed statusFeed, Feed operatingFeed, Feed feed) {
		// add header
		if (BcpsEnumType.NEWS == mFeedType) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View topView = inflater.inflate(R.layout.header_news_view, expandListView, false);
			TextView headerText1 = topView.findViewById(R.id.header_text1);
			TextView headerText2 = topView.findViewById(R.id.header_text2);
			headerText1.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLTPro-Bd.otf"));
			headerText2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLTPro-Bd.otf"));
			expandListView.addHeaderView(topView, null, false);
		}

		// Same group order as updateUI: status feed, then main feed.
		mFeeds = new ArrayList<Feed>();

		if (statusFeed != null) {
			mFeeds.add(statusFeed);
			if (operatingFeed != null  && operatingFeed.getAllArticles().size() > 0) {
				currentNetworkStatus = operatingFeed.getAnArticle(0).getHeadline();
			}
		}
		if (feed != null) {
			mFeeds.add(feed);
		}
		
		// The adapter gets the activity as context and the feed type, which fixes how it draws
		// rows.
		bcpsExpListAdapter = new BcpsExpListAdapter(getActivity(), mFeedType);
		bcpsExpListAdapter.setResults(mFeeds);
		bcpsExpListAdapter.setImageLoader(imageLoader);
		
		expandListView.setAdapter(bcpsExpListAdapter);
		
		// Listeners for this fragment's UI elements
		expandListView.setOnChildClickListener(rssFeedClickListener);
		// Re-expanding at once makes collapsing a group impossible.
		expandListView.setOnGroupCollapseListener(new OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				// always keep groups expanded
				expandListView.expandGroup(groupPosition);
			}
		});

		// Groups start collapsed after setAdapter, so each is opened once here.
		for (int i = 0; i < expandListView.getExpandableListAdapter().getGroupCount(); i++)
			  expandListView.expandGroup(i);

	}


	/**
	 * Tapping an article opens its detail view for news and spotlight feeds,
	 * otherwise its web view.
	 */
	private OnChildClickListener rssFeedClickListener = new OnChildClickListener() {
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			// Returning true consumes the tap even when there is no delegate.
			if (delegate != null) {		

				Article article = (Article) bcpsExpListAdapter.getChild(groupPosition, childPosition);
				
				if (BcpsEnumType.NEWS == mFeedType || BcpsEnumType.SPOTLIGHT == mFeedType) {
					delegate.showDetailView(mFeedType, article);
					
				} else {
					delegate.showWebView(article, true);
				}
			}
			return true;
		}
	};
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{	
		// The adapter exists only if displayNewAdapter ran.
		if(bcpsExpListAdapter!= null)
		bcpsExpListAdapter.stopImageLoader();
		
		super.onDestroy();
	}	
}
