/*
 * Shows the keys stored under the likes database reference as a clickable list, newest key first,
 * loaded in pages. onCreate sets up the toolbar and empty-state text, then fetchItemsDataById
 * builds the adapters and scroll listeners and loads the first page. When the list nears its end,
 * the endless scroll listener calls loadMoreById, which reads the next older page. The two loads
 * share the oldestID cursor and the count field. Tapping a row opens UserProfileActivity for that
 * key.
 */
package com.elderex.shayaribazar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.FooterAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter_extensions.items.ProgressItem;
import com.mikepenz.fastadapter_extensions.scroll.EndlessRecyclerOnScrollListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.icons.MaterialDrawerFont;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.recylers.LikedUsersItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LikedUsers extends AppCompatActivity {
	private UserSessionManager sessionManager;
	private String uId;
	private Object userKey;
	private RecyclerView recyclerView;
	private DatabaseReference databaseReference;
	private FastItemAdapter<LikedUsersItem> fastItemAdapter;
	private RelativeLayout relativeLayout;
	/**
	 * Smallest key shown so far; each load sets it, and loadMoreById reads it as the upper bound
	 * of the next query.
	 */
	private String oldestID = "";
	private static final int TOTAL_ITEM_EACH_LOAD = 50;
	/**
	 * Children seen in the current snapshot; both loads reset it before querying.
	 */
	private int count = 0;
	private FooterAdapter<ProgressItem> footerAdapter;
	private FloatingActionButton fabButtn;
	private EndlessRecyclerOnScrollListener scrollListener;
	private Button saveButton;
	private ProgressBar progressBar, progressBar1;
	private ImageView imageView;
	private List<String> ids;
	private LinearLayout linearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_liked);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		myToolbar.setVisibility(View.VISIBLE);
		myToolbar.setTitle("Likes");
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Fonty.setFonts(this);
		sessionManager = new UserSessionManager(this);
		HashMap<String, String> user = sessionManager.getUserDetails();
		uId = user.get("uuid");

		fabButtn = (FloatingActionButton) findViewById(R.id.fab);
		fabButtn.setVisibility(View.GONE);

		TextView textView = (TextView) findViewById(R.id.errorHeader);
		textView.setText("No user found");

		TextView errorContent = (TextView) findViewById(R.id.errorContent);
		errorContent.setVisibility(View.GONE);
		recyclerView = (RecyclerView) findViewById(R.id.allItems);
		relativeLayout = (RelativeLayout) findViewById(R.id.noItemFound);
		databaseReference = AppData.urlLikes;

		fetchItemsDataById();
	}


	/**
	 * Rebuilds the adapters and scroll listeners, then fetches the last TOTAL_ITEM_EACH_LOAD + 1
	 * keys. The empty-state layout replaces the list when nothing comes back.
	 */
	public void fetchItemsDataById() {




		// The dialog is only opened if one is not already showing, so repeated calls don't stack
		// dialogs.
		if (!AppUtils.isProgressDialog())
			AppUtils.showProgressDialogWithoutInternet(this, "Updating..");

		footerAdapter = new FooterAdapter<>();
		fastItemAdapter = new FastItemAdapter<>();
		fastItemAdapter.withSelectable(true);

		fastItemAdapter.withOnClickListener(new FastAdapter.OnClickListener<LikedUsersItem>() {
			@Override
			public boolean onClick(View v, IAdapter<LikedUsersItem> adapter, LikedUsersItem item, int position) {
				Intent in = new Intent(LikedUsers.this, UserProfileActivity.class);
				// The key is sent under both "ID" and "ShowLikes".
				in.putExtra("ID", adapter.getItem(position).id);
				in.putExtra("ShowLikes", adapter.getItem(position).id);
				if (adapter.getItem(position).pic != null) {
					in.putExtra("pic", adapter.getItem(position).pic);
				}
				startActivity(in);
				return true;
			}
		});
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		// Wrapping puts the footer's progress row after the items, and the endless listener is
		// given that same footer adapter.
		recyclerView.setAdapter(footerAdapter.wrap(fastItemAdapter));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (dy > 0) {
					fabButtn.hide();
				} else if (dy < 0) {
					fabButtn.show();
				}
			}
		});
		scrollListener = new EndlessRecyclerOnScrollListener(footerAdapter) {
			@Override
			public void onLoadMore(int currentPage) {
				loadMoreById();
			}
		};
		recyclerView.addOnScrollListener(scrollListener);
		// The callbacks update these shared fields, so they must start fresh before the query is
		// sent.
		oldestID = "";
		count = 0;
		// Keys come back in ascending order. For example, with keys k001 to k120 this returns k070
		// to k120, which is 51 children.
		Query query = databaseReference.orderByKey()
				.limitToLast(TOTAL_ITEM_EACH_LOAD + 1);
		query.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				AppUtils.dismissProgressDialog();
				fastItemAdapter.clear();
				if (dataSnapshot.getChildrenCount() > 0) {
					recyclerView.setVisibility(View.VISIBLE);
					relativeLayout.setVisibility(View.GONE);
					fastItemAdapter.clear();
					List<LikedUsersItem> items = new ArrayList<>();
					for (DataSnapshot child : dataSnapshot.getChildren()) {
						// Count runs from 0 to 50 across at most 51 children, so every child
						// returned by this query is added.
						if (count != TOTAL_ITEM_EACH_LOAD + 1) {
							oldestID = child.getKey();
							items.add(new LikedUsersItem().withId(child.getKey()));

						}
						count++;
					}
					if (items.size() > 0) {
						// Reversing shows the newest key first. The last element is then the
						// smallest key, k070 in the example, which becomes the cursor for
						// loadMoreById.
						Collections.reverse(items);
						oldestID = items.get(items.size() - 1).id;
						fastItemAdapter.add(items);
					} else {
						relativeLayout.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.GONE);
					}

				} else {
					relativeLayout.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				AppUtils.dismissProgressDialog();
			}
		});
		// Firebase keeps this location synced in its local cache.
		databaseReference.keepSynced(true);
	}

	/**
	 * Loads the page of keys just older than oldestID and appends it below the current rows.
	 */
	private void loadMoreById() {
		count = 0;
		footerAdapter.clear();
		// A disabled progress row is shown while the query runs. It is removed when data arrives
		// or when the query is cancelled.
		footerAdapter.add(new ProgressItem().withEnabled(false));

		Query query = databaseReference.orderByKey()
				.endAt(oldestID).limitToLast(TOTAL_ITEM_EACH_LOAD);
		query.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {

				if (dataSnapshot.getChildrenCount() > 0) {
					footerAdapter.clear();
					List<LikedUsersItem> items = new ArrayList<>();
					for (DataSnapshot child : dataSnapshot.getChildren()) {
						String key = child.getKey();

						// The cursor key is skipped, so at most 49 new keys are added per page:
						// k021 to k069 in the example.
						if (oldestID.equals(key)) {
							// already shown as the last item of the previous page
						} else {
							try {
								if (count != TOTAL_ITEM_EACH_LOAD) {

									items.add(new LikedUsersItem().withId(key));

								}
								count++;
							} catch (Exception e) {
								e.printStackTrace();
							}

						}


					}
					// count only grows for keys that were added, so here it matches items.size().
					// If only the cursor key came back, count stays 0 and nothing is added. After
					// k001 becomes the cursor, the next call returns only k001.
					if (count > 0) {
						Collections.reverse(items);
						// The smallest key of this page becomes the new cursor: k021, then k001 on
						// the following page.
						oldestID = items.get(items.size() - 1).id;
						fastItemAdapter.add(items);
					}
				}

			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				AppUtils.dismissProgressDialog();
				footerAdapter.clear();
			}
		});



	}


	/**
	 * Both listener callbacks hide progressBar1 and show the image view, whether the load worked
	 * or failed. Returning false lets Glide still set the image or the placeholder on the target
	 * itself.
	 */
	private void setUserImage(String uuid, final CircularImageView circularImageView) {
		Glide.with(this)
				.load("")
				.listener(new RequestListener<String, GlideDrawable>() {
					@Override
					public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
						progressBar1.setVisibility(View.GONE);
						circularImageView.setVisibility(View.VISIBLE);
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						progressBar1.setVisibility(View.GONE);
						circularImageView.setVisibility(View.VISIBLE);
						return false;
					}
				})
				.centerCrop()
				.placeholder(new IconicsDrawable(this)
						.icon(MaterialDrawerFont.Icon.mdf_person)
						.backgroundColorRes(R.color.colorAccent)
						.color(Color.RED)
						.sizeDp(100))
				.dontAnimate()

				.into(circularImageView);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:

				onBackPressed();
				break;
		}
		return true;
	}

	/**
	 * Re-checks the text on every change against Android's e-mail address pattern.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			// A match enables the save button and shows the image. Any other text disables the
			// button and also hides the linear layout and the progress bar.
			if (Patterns.EMAIL_ADDRESS.matcher(charSequence.toString()).matches()) {
				saveButton.setEnabled(true);
				imageView.setVisibility(View.VISIBLE);
			} else {
				saveButton.setEnabled(false);
				imageView.setVisibility(View.GONE);
				linearLayout.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	};


}
