/*
 * Handles the options panel for DVR list rows. onClick stores the tapped recording, derives a
 * detail URL, title, id and gateway type from its program, and passes them to the base class
 * onClick. doProgramDetailFetch takes the program from that stored recording instead of its
 * arguments, and the record button opens DVRrecordingActivity with it. refreshRecordingDrawable
 * sets the record icon state, so onClick must have stored a recording before these run.
 */
package com.brivoto.totalguide.adapters;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.brivoto.totalguide.DVRrecordingActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.RecordingService;

public class MyDvrCustomOptionsViewAdapter extends CustomOptionsViewAdapter {

    private RecordingService.RecordingType recordingType;
    private RecordingDetail clickedRecordingDetail;
    
    public MyDvrCustomOptionsViewAdapter(int resource, RecordingService.RecordingType rtype) {
        super(resource);
    
        this.recordingType = rtype;
    }
    
    /**
     * Always reports that the program can be recorded, so the record option is available for every
     * row.
     */
    @Override
    public boolean checkIfCanRecordProgram() {
        return true;
    }

    @Override
    public void buttonClicked(View v, int buttonId) {
        
        switch (buttonId) {
        // For scheduled recordings this opens the view-recording path, with the gateway type and
        // scheduled detail; for any other type it opens the completed-recording path, with the
        // completed detail.
        case R.id.options_rec:
            
            Intent intent = new Intent(v.getContext(), DVRrecordingActivity.class);
            if (recordingType == RecordingService.RecordingType.RecordingType_Scheduled) {
	            intent.putExtra(DVRrecordingActivity.Serializables.PROGRAM.name(), selectedProgram);
	            intent.putExtra(DVRrecordingActivity.Serializables.INITPATH.name(), DVRrecordingActivity.UIPaths.VIEW_RECORDING);
	            intent.putExtra(DVRrecordingActivity.Serializables.PROG_TYPE.name(), this.optionsState.getGatewayType());
	            intent.putExtra(DVRrecordingActivity.Serializables.SCHEDULED_DETAIL.name(), this.clickedRecordingDetail);
            } else {
            	intent.putExtra(DVRrecordingActivity.Serializables.PROGRAM.name(), selectedProgram);
            	intent.putExtra(DVRrecordingActivity.Serializables.INITPATH.name(), DVRrecordingActivity.UIPaths.COMPLETED_RECORDING);
            	intent.putExtra(DVRrecordingActivity.Serializables.COMPLETED_DETAIL.name(), this.clickedRecordingDetail);
            }
            v.getContext().startActivity(intent);
                
            break;

        default:
            break;
        }

    }

    /**
     * Ignores both parameters. It uses the stored recording's program, turns tuning on, refreshes
     * the record icon and marks recordingState as 1.
     */
    @Override
    public void doProgramDetailFetch(String imageUrl, GatewayDataType gatewayType) {
        selectedProgram = clickedRecordingDetail.getProgram();

        // turn the tuning on
        updateTuningOnDetailCall();

        refreshRecordingDrawable();
        
        recordingState = 1;
        updateRecordingStateInOptionView();
    }
    
    private boolean isCompletedRecording() {
        return (recordingType == RecordingService.RecordingType.RecordingType_Completed);
    }
    
    /**
     * For TV recordings the series id is preferred and the program id is the fallback. If reading
     * the program throws, or the recording is neither movie nor TV, the null values and the NONE
     * gateway type are passed on.
     */
    public synchronized void onClick(AdapterView<?> parent, View v, int position, RecordingDetail recording) {
        
    	this.clickedRecordingDetail = recording;
        String imageUrl = null;
        String title = null;
        String id = null;
        GatewayDataType gatewayType = GatewayDataType.GatewayDataType_NONE;

        if (RecordingService.isRecordingMovie(recording)) {
            try {
                imageUrl = recording.getProgram().getDetailUrl();
                title = recording.getProgram().getTitle();
                id = recording.getProgram().getId();
                gatewayType = GatewayDataType.GatewayDataType_MOVIE;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (RecordingService.isRecordingTv(recording)) {
            try {                
                imageUrl = recording.getProgram().getDetailUrl();
                title = recording.getProgram().getTitle();
                
                id = recording.getProgram().getSeriesId();
                if (id == null) {
                    id = recording.getProgram().getId();
                }
                gatewayType = GatewayDataType.GatewayDataType_TV;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        super.onClick(parent, v, position, imageUrl, title, id, gatewayType);
    }

    /**
     * Picks the record icon: with no program it stays options_rec. Completed recordings, and
     * scheduled ones that are neither bumped nor skipped, get the scheduled icon, while bumped or
     * skipped ones get the bumped icon.
     */
    @Override
    protected void refreshRecordingDrawable() {
        // default to not recordable
        int recordingResource = R.id.options_rec;
        
        if (selectedProgram != null) {
            if (isCompletedRecording()) {
                recordingResource = R.id.options_rec_scheduled;
            } else if (!RecordingService.isBumpedRecording(clickedRecordingDetail) && !RecordingService.isSkippedRecording(clickedRecordingDetail)) {
                recordingResource = R.id.options_rec_scheduled;
            } else {
                recordingResource = R.id.options_rec_bumped;
            }
        }

        if (this.optionsView != null)
            this.optionsView.setStateDrawable(R.id.options_rec, recordingResource);
    }
}
