/*
 * Holds the choices for each DVR recording setting as lists of (string resource id, value) tuples,
 * and converts between those tuples and the fields of a RecordingService.SeriesOpts. The
 * constructor calls abstract hooks that subclasses implement to fill the option-key lists and the
 * per-setting value lists. getRecordingOptionsKeys picks a key list by view mode, and
 * getRecordingOptionTuple finds the tuple matching a field's current value.
 * updateRecordingOptionObject writes a chosen tuple's value back into that field, so each list
 * must hold values of the type its field is cast to.
 */
package com.brivoto.totalguide.models;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.fragments.DVRrecordingSettingsGenericFragment;
import com.brivoto.totalguide.services.RecordingService;

import java.util.ArrayList;

public abstract  class RecordingOptionsData {

    protected ArrayList<RecordingStringidObjectvalueTuple> saveUntilValuesList;
    protected ArrayList<RecordingStringidObjectvalueTuple> startRecordingValuesList;
    protected ArrayList<RecordingStringidObjectvalueTuple> stopRecordingValuesList;
    protected ArrayList<RecordingStringidObjectvalueTuple> episodesToRecordValuesList;
    protected ArrayList<RecordingStringidObjectvalueTuple> episodesToKeepValuesList;
    protected ArrayList<RecordingStringidObjectvalueTuple> airTimesValuesList;
    protected ArrayList<RecordingStringidObjectvalueTuple> channelValuesList;

    /**
     * Option-key lists, one per settings view mode; getRecordingOptionsKeys returns one of them as
     * is, so callers share the same list instance.
     */
    protected   ArrayList<RecordingStringidObjectvalueTuple> dvr_recording_options_list_one_time_only;
    protected   ArrayList<RecordingStringidObjectvalueTuple> dvr_recording_options_list_one_time_with_switch;
    protected   ArrayList<RecordingStringidObjectvalueTuple> dvr_recording_options_list_only_series;
    protected   ArrayList<RecordingStringidObjectvalueTuple> dvr_recording_options_list;

    protected ArrayList<RecordingStringidObjectvalueTuple> daysToRecordValuesList;




    /**
     * Every hook runs from this superclass constructor, before any subclass field initializer or
     * constructor body, so implementations can use only state that exists at that point.
     */
    public RecordingOptionsData(){
        populateOptionsList();
        populateOptionValues();
    }

    protected void populateOptionsList(){
        populateOneTimeOnlyOptionsList();
        populateOneTimeWithSwitchOptionsList();
        populateSeriesOnlyOptionsList();
        populateEntireOptionsList();
    }

    protected abstract void populateOneTimeOnlyOptionsList();

    protected abstract void populateOneTimeWithSwitchOptionsList();

    protected abstract void populateSeriesOnlyOptionsList();

    protected abstract void populateEntireOptionsList();

    /**
     * Each hook here must assign its matching value-list field; a list left null makes its getter
     * return null and makes getRecordingOptionTuple throw NullPointerException when it iterates
     * that option.
     */
    protected   void populateOptionValues(){
        populateSaveUntilOptionMap();
        populateStartRecordingOptionMap();
        populateStopRecordingOptionMap();
        populateEpisodesToRecordOptionMap();
        populateEpisodesToKeepOptionMap();
        populateAirTimesOptionMap();
        populateChannelOptionMap();
        populateDaysToRecordOptionMap();
    }

    /**
     * Pairs an Android string resource id, used as the label, with the raw setting value that is
     * stored into SeriesOpts.
     */
    public static class RecordingStringidObjectvalueTuple{
        Integer id;
        Object value;

        public RecordingStringidObjectvalueTuple(Integer stringId,Object valueObject){
            this.id = stringId;
            this.value =  valueObject;
        }
        public Integer getId(){return this.id;}

        /**
         * Looks the label up through the application context on every call instead of caching it;
         * an id that is not a string resource makes getString throw Resources.NotFoundException.
         */
        public String getDisplayString(){
        return MainApplication.getContext().getResources().getString(this.id);
        }

        public Object getValue(){return this.value;}

    }

   /**
    * SERIES and any other view mode fall through to the full option list; the result is null if
    * the subclass never assigned the selected list.
    */
   public ArrayList<RecordingStringidObjectvalueTuple> getRecordingOptionsKeys(DVRrecordingSettingsGenericFragment.RECORDING_SETTINGS_VIEW viewoption){

        switch(viewoption){
            case ONLY_ONE_TIME:
                return this.dvr_recording_options_list_one_time_only;
            case ONE_TIME_WITH_SWITCH:
                return this.dvr_recording_options_list_one_time_with_switch;

            case ONLY_SERIES:
                return this.dvr_recording_options_list_only_series;

            case SERIES:
                return this.dvr_recording_options_list;
            default :
                return this.dvr_recording_options_list;

        }

    }

    protected abstract void populateSaveUntilOptionMap();
    protected abstract void populateStartRecordingOptionMap();
    protected abstract void populateStopRecordingOptionMap();
    protected abstract void populateEpisodesToRecordOptionMap();
    protected abstract void populateEpisodesToKeepOptionMap();
    protected abstract void populateAirTimesOptionMap();
    protected abstract void populateChannelOptionMap();
    protected abstract void populateDaysToRecordOptionMap();

    //Public methods

    public ArrayList<RecordingStringidObjectvalueTuple>    getSaveUntilValuesList(){
        return  this.saveUntilValuesList;
    }

    public ArrayList<RecordingStringidObjectvalueTuple>    getStartRecordingValuesList(){
        return  this.startRecordingValuesList;
    }

    public ArrayList<RecordingStringidObjectvalueTuple>    getStopRecordingValuesList(){
        return  this.stopRecordingValuesList;
    }

    public ArrayList<RecordingStringidObjectvalueTuple>   getEpisodesToRecordValuesList(){
        return  this.episodesToRecordValuesList;
    }


    public ArrayList<RecordingStringidObjectvalueTuple>getEpisodesToKeepValuesList(){
        return this.episodesToKeepValuesList;
    }

    public ArrayList<RecordingStringidObjectvalueTuple>    getAirTimesValuesList(){
        return  this.airTimesValuesList;
    }

    public ArrayList<RecordingStringidObjectvalueTuple>    getChannelValuesList(){
        return  this.channelValuesList;
    }

    public ArrayList<RecordingStringidObjectvalueTuple>    getDaysToRecordValuesList(){
        return  this.daysToRecordValuesList;
    }


    // Finds the tuple whose value matches the current setting of the given option, or null if none does.
    public  RecordingStringidObjectvalueTuple getRecordingOptionTuple(RecordingService.SeriesOpts ropts,RecordingService.RecordingOption option){

        // Returns the first tuple in list order that matches, so a duplicate value later in the
        // list is never found. String and Integer fields are compared with equals, which also
        // checks the boxed type: a Long 5 in the list does not match an Integer startOffsetMin of
        // 5.
        switch (option){
            case SAVE_UNTIL:
                for (RecordingStringidObjectvalueTuple value:this.saveUntilValuesList) {
                    // The SeriesOpts field must be non-null here and in the other equals branches,
                    // or the call throws NullPointerException.
                    if(ropts.saveUntil.equals(value.getValue())){
                        return value;
                    }
                }
                break;
            case START_RECORDING:
                for (RecordingStringidObjectvalueTuple value:this.startRecordingValuesList) {
                    if(ropts.startOffsetMin.equals(value.getValue())){
                        return value;
                    }
                }

                break;
            case STOP_RECORDING:
                for (RecordingStringidObjectvalueTuple value:this.stopRecordingValuesList) {
                    if(ropts.endOffsetMin.equals(value.getValue())){
                        return value;
                    }
                }
                break;
            case EPISODES_TO_RECORD:
                for (RecordingStringidObjectvalueTuple value:this.episodesToRecordValuesList) {
                    // Compared with ==, so the list must hold the very same object that is stored
                    // in episodeType, not merely an equal one.
                    if( ropts.episodeType == value.getValue() ){
                        return value;
                    }
                }
                break;
            case EPISODES_TO_KEEP:
                for (RecordingStringidObjectvalueTuple value:this.episodesToKeepValuesList) {
                    if(  ropts.episodesToKeep.equals(value.getValue())){
                        return value;
                    }

                }
                break;

            case AIR_TIMES:
                for (RecordingStringidObjectvalueTuple value:this.airTimesValuesList) {

                    // The cast throws ClassCastException if an air-times value is not a Boolean. A
                    // list holding true and false matches thisTimeAiringOnly == false to the false
                    // tuple.
                    if( ropts.thisTimeAiringOnly == ((Boolean)value.getValue()).booleanValue()){
                        return value;
                    }

                }

                break;

            case CHANNEL:
                for (RecordingStringidObjectvalueTuple value:this.channelValuesList) {
                    // The device check decides which field and value type the channel list is read
                    // as: channelType strings on Passport devices, baseVCNOnly booleans elsewhere,
                    // so the subclass's channel list must match the device.
                    if(MainApplication.isCurrentDevicePassport()) {
                        if (ropts.channelType.equals(value.getValue())) {
                            return value;
                        }
                    }else {
                        if (ropts.baseVCNOnly == ((Boolean)value.getValue()).booleanValue()) {
                            return value;
                        }

                    }


                }
                break;


            case DAYS_TO_RECORD:
                for (RecordingStringidObjectvalueTuple value:this.daysToRecordValuesList) {
                    // Like episodeType, recordingDays is matched by reference with ==, not by
                    // equals.
                    if( ropts.recordingDays == value.getValue()){
                        return value;
                    }
                }
                break;

            default:
                break;

        }

       // Reached when no tuple matches or when the option has no case; callers get null and must
       // handle it.
       return null;
    }

    /**
     * Inverse of getRecordingOptionTuple: stores the tuple's value in the field for the option,
     * replacing the old value in place. The tuple should come from the list for the same option,
     * because each cast throws ClassCastException on a value of another type.
     */
    public  void updateRecordingOptionObject(RecordingService.SeriesOpts rOpts , RecordingService.RecordingOption option , RecordingStringidObjectvalueTuple valueMap){

        switch (option){
            case SAVE_UNTIL:
                rOpts.saveUntil =(String) valueMap.getValue();
                break;
            case START_RECORDING:
                rOpts.startOffsetMin = (Integer)valueMap.getValue();
                break;
            case STOP_RECORDING:
                rOpts.endOffsetMin = (Integer)valueMap.getValue();
                break;
            case EPISODES_TO_RECORD:
                rOpts.episodeType = (RecordingDetail.EpisodeType) valueMap.getValue();
                break;
            case EPISODES_TO_KEEP:
                rOpts.episodesToKeep = (Integer)valueMap.getValue();
                break;
            case AIR_TIMES:
                rOpts.thisTimeAiringOnly =(Boolean) valueMap.getValue();
                break;
            case CHANNEL:
                // Uses the same device check as getRecordingOptionTuple, so a value read from
                // channelType or baseVCNOnly is written back to that same field.
                if(MainApplication.isCurrentDevicePassport()) {
                    rOpts.channelType = (String) valueMap.getValue();
                }else {
                    rOpts.baseVCNOnly =(Boolean)valueMap.getValue();
                }
                break;


            case DAYS_TO_RECORD:
                rOpts.recordingDays = (RecordingService.RecordingDaysOptions) valueMap.getValue();
                break;

            default:
                break;

        }


    }


    /**
     * Subclasses supply the SeriesOpts that a new recording starts from; its field values should
     * appear in the value lists so getRecordingOptionTuple can find a tuple for each.
     */
    abstract public RecordingService.SeriesOpts getDefautSeriesOpts();

}
