/*
 * Lists the scheduled episodes of one series recording and lets the user delete all of them or a
 * chosen subset. onCreate filters RecordingService's scheduled recordings by the series id passed
 * in the arguments and sorts them by start time. onCreateView binds them to a list whose row taps
 * toggle positions in selectedEpisodes. Deletion runs one recording at a time: a confirm dialog
 * starts with the first selected index, and updateStateOnSuccess drops that head and deletes the
 * next, finishing the activity when none remain. Recording sync stays disabled for the whole
 * batch, and the loader blocks the list and buttons meanwhile.
 */
package com.brivoto.totalguide.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.ui.ExtendedImageView;
import com.brivoto.totalguide.ui.ExtendedTextView;
import com.brivoto.totalguide.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DVRSeriesManagerViewEpisodesFragment extends Fragment implements IRecordingFragment {
	
	/**
	 * Host activity, cast in onCreate; it supplies the request id and the tab bar title.
	 */
	IRecordingMainActivityFragmentInterface mainActivity;
	private String externalSeriesRecordingId;
	private ListView episodesListView;
	private ArrayList<RecordingDetail> episodesList;
	/**
	 * Holds positions in episodesList, not recordings; during a batch delete its first element is
	 * the recording being deleted.
	 */
	private ArrayList<Integer> selectedEpisodes;
	private EpisodesListAdapter adapter;
	private View linLayout;
	private ExtendedTextView deleteAllButton;
	private ExtendedTextView deleteSelectedButton;
	private View loader;
	/**
	 * Generated once in onCreate and returned by getRequestId, tagging every delete request this
	 * fragment sends.
	 */
	int req_id = -1;

	public static Fragment newInstance() {
		return new DVRSeriesManagerViewEpisodesFragment();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The hosting activity must implement IRecordingMainActivityFragmentInterface, or this
		// cast throws ClassCastException.
		mainActivity = (IRecordingMainActivityFragmentInterface) getActivity();
		req_id = mainActivity.genRequestId();
		// Arguments must be set and carry "externalSeriesRecordingId"; with no arguments Bundle
		// this line throws NullPointerException.
		externalSeriesRecordingId = this.getArguments().getString("externalSeriesRecordingId");
		episodesList = new ArrayList<RecordingDetail>();
		selectedEpisodes = new ArrayList<Integer>();
		
		ArrayList<RecordingDetail> allScheduledRecordings = new ArrayList<RecordingDetail>();
		
		allScheduledRecordings = RecordingService.getScheduledRecordings();
		
		for (RecordingDetail rd : allScheduledRecordings) {
			// Keeps only recordings that have a program with a non-empty title, belong to this
			// series, are of type "SERIES" and will record.
			if (rd.getProgram() != null && !Utils.isEmpty(rd.getProgram().getTitle()) && 
					rd.getExternalSeriesRecordingId() != null && 
					rd.getExternalSeriesRecordingId().equals(externalSeriesRecordingId) &&
					rd.getRecordingType().equals("SERIES") && rd.isWillRecord()) {
				episodesList.add(rd);
			}
		}
		
		// The sorted order fixes each episode's position, and those positions are the indexes
		// stored in selectedEpisodes and passed to deleteRecordingAtIndex.
		Collections.sort(episodesList, new RecordingDateComparator());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity.setTabBarTitle(R.string.series_manager_episodes);
		
		View rootView = inflater.inflate(
				R.layout.fragment_list_of_episodes, container, false);
		
		episodesListView = (ListView) rootView.findViewById(R.id.episode_list);
		LayoutInflater headerLayoutInflater = inflater;
		
		// The footer holds the delete buttons; as a list footer it scrolls in after the last
		// episode row.
		View footerLayout = headerLayoutInflater.inflate(R.layout.fragment_list_of_episodes_footer, null);
		linLayout = (View) footerLayout.findViewById(R.id.layout_hide);
		episodesListView.addFooterView(footerLayout);
		loader = (View) rootView.findViewById(R.id.dvr_loader);
		// Starts hidden; showLoader and hideLoader toggle it around a delete batch.
		loader.setVisibility(View.INVISIBLE);
		loader.setBackground(null);
		adapter = new EpisodesListAdapter(getActivity(), episodesList);
		episodesListView.setAdapter(adapter);
		
		episodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				
				// Boxing matters: with an Integer, selectedEpisodes.remove removes that value,
				// whereas remove(int) would remove by index.
				Integer position = pos;
				ExtendedImageView deleteIcon = (ExtendedImageView) v.findViewById(R.id.deleteIcon);
				deleteIcon.setImageDrawable(ThemeService.getDrawable(R.drawable.delete_selector));
				
				if(selectedEpisodes.contains(position)) {
					selectedEpisodes.remove(position);
					// A deselected bumped or skipped episode stays checked and gets the bumped
					// icon, matching how getView draws such rows.
					if(RecordingService.isBumpedRecording(adapter.getItem(position))
							|| RecordingService.isSkippedRecording(adapter.getItem(position))) {
						deleteIcon.setImageDrawable(ThemeService.getDrawable(R.drawable.bumped_selector));
						((ListView) parent).setItemChecked(pos, true);
					} else {
						((ListView) parent).setItemChecked(pos, false);
					}
				}
				else {
					selectedEpisodes.add(position);
					((ListView) parent).setItemChecked(pos, true);
				}
			}
		});
		
		linLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
//				It is an empty onclick function to prevent selection on drag
				
			}
		});
		
		deleteAllButton = (ExtendedTextView) footerLayout.findViewById(R.id.episodes_delete_all);
		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returning true from onTouchEvent bypasses Dialog's default touch handling, so a
				// stray touch outside does not cancel it; the buttons close it.
				final Dialog dialog = new Dialog(getActivity()){
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						return true;
					}
				};
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_confirm);
				final TextView Message = (TextView) dialog.findViewById(R.id.message);
				final TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
				final TextView delete = (TextView) dialog.findViewById(R.id.dialog_action);
				Message.setText(getResources().getString(R.string.series_manager_delete_all_episodes_confirmation_msg));
				cancel.setText(getResources().getString(R.string.series_manager_delete_episodes_confirmation_cancel));
				delete.setText(getResources().getString(R.string.series_manager_delete_episodes_confirmation_delete));
				View listTopBar = dialog.findViewById(R.id.listTopBar);
				listTopBar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
				View listBottomBar = dialog.findViewById(R.id.listBottomBar);
				listBottomBar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
				dialog.show();
		        
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				
				delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						
						// Replaces any manual selection with every index; for three episodes
						// selectedEpisodes becomes [0, 1, 2].
						selectedEpisodes.clear();
						for(int i = 0 ; i < episodesList.size(); i++) {
							selectedEpisodes.add(Integer.valueOf(i));
						}
						adapter.notifyDataSetChanged();
						
						
						// With no episodes no request is sent and the loader stays hidden.
						if(selectedEpisodes.size() > 0) {
							showLoader();
							// Sync is turned off before the first delete; it is turned back on
							// after the last success or on any failure.
							RecordingService.disableSyncRecordings();
							deleteRecordingAtIndex(selectedEpisodes.get(0));
						}
					}
				});
				
			}
		});
		
		deleteSelectedButton = (ExtendedTextView) footerLayout.findViewById(R.id.episodes_delete_selected);
		deleteSelectedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(getActivity()){
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						return true;
					}
				};
				// With nothing selected the handler returns before the dialog is shown.
				if(selectedEpisodes.size() == 0) {
					return;
				}
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_confirm);
				final TextView Message = (TextView) dialog.findViewById(R.id.message);
				final TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
				final TextView delete = (TextView) dialog.findViewById(R.id.dialog_action);
				Message.setText(getResources().getString(R.string.series_manager_delete_selected_episodes_confirmation_msg));
				cancel.setText(getResources().getString(R.string.series_manager_delete_episodes_confirmation_cancel));
				delete.setText(getResources().getString(R.string.series_manager_delete_episodes_confirmation_delete));
				View listTopBar = dialog.findViewById(R.id.listTopBar);
				listTopBar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
				View listBottomBar = dialog.findViewById(R.id.listBottomBar);
				listBottomBar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
				dialog.show();
		        
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				
				delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						
						if(selectedEpisodes.size() > 0) {
							showLoader();
							RecordingService.disableSyncRecordings();
							deleteRecordingAtIndex(selectedEpisodes.get(0));
						}
					}
				});
				
			}
		});
		
		return rootView;
	}
	
	public static class RecordingDateComparator implements Comparator<RecordingDetail>
	{
	    /**
	     * Null start times sort first: both null gives 0, a null left gives -1 and a null right
	     * gives 1. For example, a null start sorts before any dated one. An exception is printed
	     * and yields -1.
	     */
	    public int compare(RecordingDetail left, RecordingDetail right) {
	    	int result = -1;
	    	try {
	    		if (left.getStartTime() == null && right.getStartTime() == null)
	    			return 0;
		        if (left.getStartTime() != null)
		        	result = (right.getStartTime() == null) ? 1 : left.getStartTime().compareTo(right.getStartTime());
	    	}
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
	        return result;
	    }
	    
	}
	/**
	 * Wraps the same list instance as episodesList, so notifyDataSetChanged redraws from the
	 * fragment's current contents.
	 */
	public class EpisodesListAdapter extends BaseAdapter {
		private Activity mContext;
						
		ArrayList<RecordingDetail> mEpisodesList = null;
					
		public EpisodesListAdapter(Activity context, ArrayList<RecordingDetail> episodesList) {
			mContext = context;
			mEpisodesList = episodesList;
		}
		
		@Override
		public int getCount() {
			return mEpisodesList.size();	
		}

		@Override
		public RecordingDetail getItem(int index) {
			return mEpisodesList.get(index);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, matching the position-based selection.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			// Inflates a row only when no recycled view is supplied, and caches its subviews in a
			// ViewHolder tag.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_row_episode, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.episodeTitle = (ExtendedTextView) view
						.findViewById(R.id.episodeTitle);
				viewHolder.airing = (ExtendedTextView) view
						.findViewById(R.id.airing);
				viewHolder.deleteIcon = (ExtendedImageView) view
						.findViewById(R.id.deleteIcon);
				view.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			
			// Alternates row colours by position; position 3 is odd and gets listRowOdd.
			if (position % 2 == 1) {
				view.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowOdd));
			} else {
				view.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
			}
			RecordingDetail r = getItem(position);
			// Program is non-null here because onCreate only keeps recordings that have one.
			Program program = r.getProgram();
			
			// Prefers the episode title and falls back to the series title, then to an empty
			// string.
			if (!Utils.isEmpty(program.getEpisodeTitle())) {
				holder.episodeTitle.setText(program.getEpisodeTitle());
			} else if (!Utils.isEmpty(program.getTitle())) {
				holder.episodeTitle.setText(program.getTitle());
			} else {
				holder.episodeTitle.setText("");
			}
			
			// Cleared first because a recycled row keeps its old text; the result reads "<ch>.
			// <channel> | <call letters> | <airing info>", with either part omitted when missing.
			holder.airing.setText("");
			if (program.getChannelAsModel() != null) {
				holder.airing.setText(MainApplication.getContext().getResources().getString(R.string.ch)+ ". " + program.getChannel() + " | " + program.getChannelAsModel().getCallLetters());
			}
			if (!Utils.isEmpty(program.getAiringInfo())) {
				if (holder.airing.getText().length() > 0) {
					holder.airing.setText(holder.airing.getText() + " | " + program.getAiringInfo());
				}
				else {
					holder.airing.setText(program.getAiringInfo());
					
				}
				
			}
			
			// Resets the icon, since a recycled row may still show the bumped icon from another
			// episode.
			holder.deleteIcon.setImageDrawable(ThemeService.getDrawable(R.drawable.delete_selector));
			
			// Restore the checked state of recycled rows: selected, bumped and skipped episodes stay checked
			if(selectedEpisodes.contains(position)) {
				((ListView) parent).setItemChecked(position, true);
			} else {
				if(RecordingService.isBumpedRecording(r)
						|| RecordingService.isSkippedRecording(r)) {
					holder.deleteIcon.setImageDrawable(ThemeService.getDrawable(R.drawable.bumped_selector));
					((ListView) parent).setItemChecked(position, true);
				} else {
					((ListView) parent).setItemChecked(position, false);
				}
			}
			
			return view;
		}
	
	}
	
	/**
	 * Caches a row's subviews in its tag so getView avoids repeated findViewById calls.
	 */
	static class ViewHolder {
		ExtendedTextView episodeTitle;
		ExtendedTextView airing;
		ExtendedImageView deleteIcon;
	}
	
	/**
	 * The index points into episodesList. A return of -1 aborts the batch at once; any other value
	 * leaves the loader up and waits for updateStateOnSuccess or updateStateOnFailure.
	 */
	public void deleteRecordingAtIndex(int index) {
		
		RecordingDetail selectedRecording = this.episodesList.get(index);
		int i = RecordingService.deleteExistingRecording(selectedRecording, req_id, "scheduled");
		if(i == -1) {
			RecordingService.reenableSyncRecordings();
			hideLoader();
			Utils.showAlert(getActivity(), MainApplication.getContext().getResources().getString(R.string.server_error));
		}
	}
	
	/**
	 * Disabling the list and both buttons keeps the selection from changing while deletes are in
	 * flight.
	 */
	public void showLoader() {
		modifyClickable(false);
		loader.setVisibility(View.VISIBLE);
	}
	
	public void hideLoader() {
		modifyClickable(true);
		loader.setVisibility(View.INVISIBLE);
	}
	
	private void modifyClickable(boolean isClickable) {
		
		episodesListView.setEnabled(isClickable);
		deleteAllButton.setEnabled(isClickable);
		deleteSelectedButton.setEnabled(isClickable);
		
	}


	@Override
	public int getRequestId() {
		return req_id;

	}

	@Override
	public void updateStateOnSuccess() {
		
		// remove(0) takes an int index and drops the just-deleted head; [2, 5] becomes [5] and
		// index 5 is deleted next. episodesList is never shrunk, so stored indexes stay valid.
		selectedEpisodes.remove(0);
		if(selectedEpisodes.size() > 0) {
			deleteRecordingAtIndex(selectedEpisodes.get(0));
		} else {

			RecordingService.reenableSyncRecordings();
			hideLoader();
			// After the last deletion the host activity is closed.
			getActivity().finish();
		}
	}


	@Override
	public void updateStateOnFailure() {
		// Stops the batch; the failed index and any later ones remain in selectedEpisodes.
		RecordingService.reenableSyncRecordings();
		hideLoader();
		Utils.showAlert(getActivity(), MainApplication.getContext().getResources().getString(R.string.server_error));
	}
}
