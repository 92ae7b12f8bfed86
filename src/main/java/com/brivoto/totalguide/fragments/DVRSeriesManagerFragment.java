/*
 * Shows one series recording: its title, its episode count, and actions that the host activity
 * carries out. The series and count come from the arguments in onCreate, along with a request id
 * from the activity. The modify button appears only when RecordingService.showModifyOptions()
 * allows it, and it opens the modify screen. Cancel asks for confirmation in a dialog before it
 * deletes the series recording. The view-episodes button is hidden when the count is zero. The
 * success and failure callbacks do nothing.
 */
package com.brivoto.totalguide.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.ui.ExtendedTextView;

public class DVRSeriesManagerFragment extends Fragment implements IRecordingFragment {

  IRecordingMainActivityFragmentInterface mainActivity;
  private Program series = null;
  /**
   * Read from the "numberOfEpisodes" argument, which is 0 when the argument is absent; it fills
   * the info text and hides the view-episodes button at 0.
   */
  private int numberOfEpisodes = 0;
  private View currentView = null;
  int req_id = -1;

  public static Fragment newInstance() {
    DVRSeriesManagerFragment mFragment = new DVRSeriesManagerFragment();
    return mFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mainActivity = (IRecordingMainActivityFragmentInterface)getActivity();
    // The host activity must implement IRecordingMainActivityFragmentInterface; the id it returns
    // is kept for the delete request.
    req_id = mainActivity.genRequestId();
    Bundle args = getArguments();
    // The arguments bundle must hold "series", since its title is read in onCreateView.
    series = (Program)args.getSerializable("series");
    numberOfEpisodes = args.getInt("numberOfEpisodes");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    currentView = inflater.inflate(R.layout.fragment_dvr_series_manager, container, false);
    ((ExtendedTextView)currentView.findViewById(R.id.Title)).setText(series.getTitle());
    ((ExtendedTextView)currentView.findViewById(R.id.series_recording_info)).setText(getString(R.string.series_manager_series_recording_info, numberOfEpisodes));

    // The modify button stays hidden unless the service allows modify options, and only then does
    // it get its listener.
    if(RecordingService.showModifyOptions()) {
      currentView.findViewById(R.id.modify_series_recording).setVisibility(View.VISIBLE);
      currentView.findViewById(R.id.modify_series_recording).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mainActivity.loadFragmentForModifyRecording(true);
        }
      });
    }

    currentView.findViewById(R.id.cancel_series_recording).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        // Touches are consumed by the dialog itself, matching the location prompt in
        // ChannelLineUpFragment.
        final Dialog dialog = new Dialog(getActivity()) {
          @Override
          public boolean onTouchEvent(MotionEvent event) {
            return true; // event consumed so nothing outside of this dialog
            // (including outer/activity) gets clicked
          }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_confirm);

        TextView message = (TextView) dialog.findViewById(R.id.message);
        // The confirming "yes" is the view with id cancel, and the layout's action view serves as
        // "no".
        TextView yesBtn = (TextView) dialog.findViewById(R.id.cancel);
        TextView noBtn = (TextView) dialog.findViewById(R.id.dialog_action);
        message.setText(getResources().getString(R.string.series_manager_cancel_series_recording_confirmation_msg));
        yesBtn.setText(getResources().getString(R.string.series_manager_cancel_series_recording_confirmation_yes));
        noBtn.setText(getResources().getString(R.string.series_manager_cancel_series_recording_confirmation_no));
        View topbar = dialog.findViewById(R.id.listTopBar);
        topbar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
        View bottombar = dialog.findViewById(R.id.listBottomBar);
        bottombar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));

        dialog.show();
        yesBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            // The delete carries this fragment's req_id, the same value getRequestId returns.
            mainActivity.deleteRecording(true, RecordingService.RecordingType.RecordingType_Series, req_id);
          }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
      }
    });

    // Hidden when there are no episodes; the listener below is still attached.
    currentView.findViewById(R.id.view_episodes).setVisibility((numberOfEpisodes == 0) ? View.GONE : View.VISIBLE);
    currentView.findViewById(R.id.view_episodes).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mainActivity.loadFragmentForViewEpisodes();
      }
    });
    return currentView;
  }


  @Override
  public void updateStateOnSuccess() {}

  @Override
  public void updateStateOnFailure() {}

  @Override
  public int getRequestId() {
    return req_id;
  }
}
