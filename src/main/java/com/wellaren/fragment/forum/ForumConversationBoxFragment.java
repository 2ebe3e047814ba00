/*
 * Shows a paged list of forum conversations for one forum module, loading pages in the background
 * and appending them as the user scrolls. onActivityCreated reads the module id from the arguments
 * and sets up the list with an action-bar-height header and a loading footer. It then starts the
 * first ConversationLoadTask, or puts back an adapter the fragment already holds. Each task asks
 * forumManager for page + 1, and onPostExecute advances page, grows the adapter and clears hasMore
 * on a short page; refresh and a reload result from the new-conversation screen reset page to -1.
 * Tapping a row stores the conversation in forumState and tells the host activity through
 * OnConversationSelectedListener, which onAttach requires the host to implement.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.presse.marocaine.et.international.R;

import app.core.api.ForumApi;
import app.core.data.model.Conversation;
import app.core.data.model.ConversationBox;
import app.core.data.forum.ForumModule;
import app.core.support.BackgroundTask;
import app.core.support.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateFormatUtils;
import app.core.util.DisplayUtils;
import app.core.util.ExceptionLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * Request code passed to startActivityForResult for the new-conversation screen and matched
	 * again in onActivityResult.
	 */
	private static final int REQUEST_NEW_CONVERSATION = 8;

	// Container Activity must implement this interface
	public interface OnConversationSelectedListener {	
		/**
		 * Called with the module id and the conversation id after selectConversation has stored
		 * the conversation in appContext.forumState.
		 */
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	public ApplicationContext appContext;
	/**
	 * Set in onAttach by casting the host activity, so it is non-null whenever the fragment is
	 * attached.
	 */
	public OnConversationSelectedListener listener;
	/**
	 * The most recent load. Scroll paging starts a new one only after this task has FINISHED, and
	 * onActivityCreated uses it to tell a first creation from a view rebuilt while the fragment
	 * was kept.
	 */
	public ConversationLoadTask loadTask;
	/**
	 * Created by the first successful load with that page's list, then grown with addAll; null
	 * until then.
	 */
	public ConversationAdapter adapter;
	public long moduleId;
	public TextView emptyView;
	public ListView listView;
	/**
	 * Index of the last page loaded, or -1 when none has been loaded; the next request is page +
	 * 1. After two successful loads page is 1, so the next request asks for page 2.
	 */
	public int page = -1;
	/**
	 * Sent to the server as the page size and compared with the returned count to detect the last
	 * page.
	 */
	public int pageSize = 20;
	public View footerView;
	/**
	 * Cleared once a short page arrives. After that, scrolling loads no more and the footer is
	 * removed, until a load from page 0 sets it again.
	 */
	public boolean hasMore = true;
	/**
	 * Checked by the scroll listener before it starts a load; set back to false after each
	 * successful load.
	 */
	public boolean loading = false;
	/**
	 * Looked up by moduleId; its sign-in state decides which screen the new-conversation menu item
	 * opens.
	 */
	public ForumModule module;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu to add the refresh and new-conversation items.
		setHasOptionsMenu(true);

		// The application object cast to ApplicationContext gives access to forumManager,
		// themeManager and forumState.
		appContext = (ApplicationContext) this.getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	/**
	 * Reads the theme's action bar size attribute as pixels, or -1 if the attribute has no
	 * dimension. The list header uses it so the first row starts below the action bar.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		int[] abSzAttr;

		abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();

		return actionBarHeight;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View view = getView();

		// Any failure during setup is logged, and the remaining setup steps are skipped.
		try {
			final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// The module id must be supplied in the fragment arguments under "ARG_MODULE_ID"; it
			// is also passed on to the sign-in and new-conversation screens.
			moduleId = getArguments().getLong("ARG_MODULE_ID");

			module = appContext.forumManager.getForumModule(moduleId);

			// Configure empty message
			emptyView = (TextView) view.findViewById(R.id.empty);
			// The empty text and the list both start hidden; onPostExecute or the reattach branch
			// below decides which one becomes visible.
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			// Configure listview
			listView = (ListView) view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);
			// Add header for actionbar offset
			View header = new View(getActivity());
			// The header is as tall as the action bar plus 2 dp of spacing.
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0F)));
			header.setMinimumHeight(getActionBarHeight());
			// Because it is clickable, the header handles its own taps, so they do not reach the
			// item click listener, where position 0 would map to adapter index -1.
			header.setClickable(true);
			listView.addHeaderView(header); // this must be called before setAdapter

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position includes the header row; selectConversation subtracts it.
					selectConversation(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					// load more
					if (hasMore) {
						// Loads the next page when the last row, the footer while present, becomes
						// visible, no load is marked as running and the previous task has
						// finished. A null loadTask never starts a load here. With 20 rows, a
						// header and a footer, totalItemCount is 22, so firstVisibleItem 15 with 7
						// visible rows starts a load.
						if (visibleItemCount > 0 && totalItemCount > 0
							&& (firstVisibleItem + visibleItemCount == totalItemCount) && !loading
							&& (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED)) {

							loadTask = new ConversationLoadTask();
							loadTask.execute();
						}
					}
				}
			});

			// Add loading footer
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// load initial data
			if (loadTask == null) {
				loadTask = new ConversationLoadTask();
				loadTask.execute();

			} else {
				// A task that is still running is left alone; its onPostExecute attaches the
				// adapter to the new list and sets visibility.
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						// The adapter is null here, so the list gets no adapter and the empty text
						// shows.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}

		} catch (Exception ex) {
			ExceptionLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
		@Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_FIRST_USER is the signal to reload. A load still running is cancelled, the list is
		// cleared and paging restarts at page 0.
		if (requestCode == REQUEST_NEW_CONVERSATION && resultCode == Activity.RESULT_FIRST_USER) {
			if (loadTask != null) loadTask.cancel(false);
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();

				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			// Resetting page to -1 makes the new task's onPreExecute turn hasMore back on and
			// restore the footer, and makes doInBackground request page 0.
			page = -1;
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Verify that the host activity implements the callback interface
			this.listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
			MenuItem itemNewConversation = menu.findItem(R.id.menu_new_conversation);

			// ColorUtils gives a contrast color for the theme's action bar background; only an
			// exact Color.WHITE takes the white branch.
			int titleColor = ColorUtils.getContrastColor(appContext.themeManager.getThemeSetting().ActionBarBgColor);
			// When the contrast color is white, icons are tinted white; otherwise grey.
			if (titleColor == Color.WHITE) {
				itemRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, itemRefresh, com.just.agentweb.R.color.white);

				itemNewConversation.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, itemNewConversation, com.just.agentweb.R.color.white);

			} else {
				itemRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, itemRefresh, R.color.grey600);

				itemNewConversation.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, itemNewConversation, R.color.grey600);
			}

		} catch (Exception ex) {
			ExceptionLogger.log(ex);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
		itemRefresh.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {		
			case R.id.menu_new_conversation:
				// When not signed in, sign-in is launched without a result. The new-conversation
				// screen is started for a result under REQUEST_NEW_CONVERSATION.
				if (!module.isSignedIn()) {
					Intent sendIntent = new Intent(appContext, ForumSignInActivity.class);
					sendIntent.putExtra("ARG_MODULE_ID", moduleId);
					startActivity(sendIntent);
				} else {
					Intent sendIntent = new Intent(appContext, ForumNewConversationActivity.class);
					sendIntent.putExtra("ARG_MODULE_ID", moduleId);
					startActivityForResult(sendIntent, REQUEST_NEW_CONVERSATION);
				}
				break;
			case R.id.menu_refresh:
				// Refresh is ignored while a load is still running. Otherwise it clears the list
				// and restarts from page 0, as onActivityResult does, but without cancelling a
				// task.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();

						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}

					page = -1;
					loadTask = new ConversationLoadTask();
					loadTask.execute();
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Array adapter over the list from the first successful load, with later pages appended
	 * through addAll. Rows are inflated from layoutResId, the dark or light card layout picked
	 * when the adapter was made; textViewResourceId only goes to ArrayAdapter.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {
		public ApplicationContext context;
		public List<Conversation> items;
		public LayoutInflater inflater;
		public int layoutResId;

		public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> items, int layoutResId) {
			super(context, textViewResourceId, items);

			// The context is narrowed to the application object so that rows can reach
			// themeManager.
			this.context = (ApplicationContext) context.getApplicationContext();
			this.items = items;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				ViewHolder holder;
				// Recycled rows reuse the ViewHolder stored as their tag, which saves the
				// findViewById calls on each bind.
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);

					holder = new ViewHolder();
					holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Conversation conversation = items.get(position);

				// Create Usericon and Username
				String username = null;
				String usericon = null;
				// The author name and avatar URL come from the participants map entry keyed by
				// authorId. The username is stored as bytes and becomes a String through the
				// platform default charset.
				if (conversation.participants != null) {
					if (conversation.participants.containsKey(conversation.authorId)) {
						HashMap<String, Object> data = (HashMap<String, Object>) conversation.participants
							.get(conversation.authorId);

						if (data.containsKey("icon_url")) {
							usericon = (String) data.get("icon_url");
						}

						if (data.containsKey("username")) {
							username = new String((byte[]) data.get("username"));
						}
					}

					// Show avatar
					if (usericon != null && usericon.length() > 0) {
						Uri uri = Uri.parse(usericon);

						PipelineDraweeControllerBuilder request = Fresco.newDraweeControllerBuilder()
							.setUri(uri).setAutoPlayAnimations(true);
						request.setOldController(holder.avatarView.getController());
						DraweeController controller = request.build();

						holder.avatarView.setController(controller);
					} else {
						if (context.themeManager.isDarkTheme()) {
							holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatarView.setImageResource(R.drawable.default_avatar_light);
						}
					}
				}

				// Falls back to the author id when no username was found.
				String authorName = username == null ? conversation.authorId : username;
				holder.authorView.setText(authorName);

				// Time
				if (conversation.time != null) {
					holder.timeView.setVisibility(View.VISIBLE);

					Date now = new Date();
					if (DateFormatUtils.isSameDay(conversation.time, now)) {
						holder.timeView.setText(DateFormatUtils.formatTime(context, conversation.time, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateFormatUtils.formatDate(context, conversation.time, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				// Night mode
				if (context.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
				}

				// title
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				ExceptionLogger.log(ex);
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's child views; getView stores it as the row's tag.
	 */
	public class ViewHolder {
		public SimpleDraweeView avatarView;
		public TextView timeView;
		public TextView titleView;
		public TextView authorView;
		public TextView contentView;
	}

	/**
	 * Stores the tapped conversation in forumState before notifying the listener, so the host can
	 * read it while handling the callback. List position 1 maps to adapter item 0.
	 */
	public final void selectConversation(int position) {
		position = position - 1;// take in account the header view

		// Set current conversation
		Conversation conversation = adapter.getItem(position);
		appContext.forumState.currentConversation = conversation;

		// Notify the listener
		listener.onConversationSelected(moduleId, conversation.id);
	}

	/**
	 * Any failure, such as a fragment with no view yet, is logged rather than thrown.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ExceptionLogger.log(ex);
		}
	}

	/**
	 * Fades the progress bar out. The listener sets it to GONE only when the fade ends, so it
	 * keeps its place in the layout during the animation.
	 */
	public final void hideProgressBar() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new ProgressBarFadeOutListener(progressBar));
				progressBar.startAnimation(anim);
			}
		} catch (Exception ex) {
			ExceptionLogger.log(ex);
		}
	}

	public class ProgressBarFadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressBarFadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	/**
	 * One page load: onPreExecute prepares the UI, doInBackground fetches page + 1 and
	 * onPostExecute applies the result on the main thread. page advances only on success, so after
	 * a failed load the next request asks for the same page again.
	 */
	public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ConversationBox>> {
		public ConversationLoadTask() {
		}

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			// A load from page 0 turns paging back on and brings back the footer that a last page
			// removed.
			if (page == -1) {
				hasMore = true;
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(footerView, null, false);
			}
			showProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public ForumApi.Result<ConversationBox> doInBackground(Void... params) {
			try {
				// Asks for the page after the last one loaded.
				int nextPage = page + 1;

				// A thrown error is logged and turned into a null result, which onPostExecute
				// handles as a failure.
				ForumApi.Result<ConversationBox> result = appContext.forumManager.getConversations(moduleId, nextPage, pageSize);
				return result;
			} catch (Exception ex) {
				ExceptionLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(ForumApi.Result<ConversationBox> result) {
			// Results that arrive after the fragment is detached are dropped, since getString and
			// getActivity need a host.
			if (!ForumConversationBoxFragment.this.isAdded()) {
				return;
			}

			if (result == null || !result.success || result.data == null
				|| result.data.conversations == null || result.data.conversations.size() < 0) {
				// Conversations from earlier pages stay; the empty text shows only when none are
				// loaded.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// Show message
				String message = "";
				if (result != null && result.message != null
					&& result.message.length() > 0) {
					message = result.message;
				} else {
					message = getString(R.string.standard_error_message);
				}
				Toast.makeText(ForumConversationBoxFragment.this.getActivity(),
					message, Toast.LENGTH_LONG).show();

			} else {
				// page now equals the index just loaded; from -1, the first success sets it to 0.
				page++;

				// The first page's list becomes the adapter's data. The conversation box layout
				// passed as textViewResourceId is not used for rows.
				if (adapter == null) {
					// Load theme
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext,
							R.layout.forum_conversation_box,
							result.data.conversations,
							R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext,
							R.layout.forum_conversation_box,
							result.data.conversations,
							R.layout.forum_conversation_box_card_light);
					}

					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// Attaches the adapter to a list view that was rebuilt while this task was
					// running.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// A page shorter than pageSize marks the end: 12 rows out of 20 clears hasMore. A
				// last page of exactly 20 leaves hasMore set, so one more page is requested, and
				// that empty page then clears it.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				// Remove footer if has no more
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// Go to top on first page
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;

				hideProgressBar();
			}

			hideProgressBar();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment's menu items are made visible again each time it resumes.
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
