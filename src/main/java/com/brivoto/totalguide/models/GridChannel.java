/*
 * Maps one grid channel from the JSON short keys Id, C and A, holding its programs, each placed by
 * an offset and a duration. filterPrograms narrows the program list to those overlapping one
 * 30-minute sub-slot, records that slot and replaces the list. sortPrograms instead records, for
 * sub-slots 0 to 7, the indices of the programs overlapping each slot. getPrograms(int) rebuilds a
 * slot's list from those indices, so sortPrograms must run first and the programs list must not be
 * replaced afterwards.
 */
package com.brivoto.totalguide.models;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GridChannel implements Serializable, Cloneable {
	private static final long serialVersionUID = 5846590657654078829L;
	
	@JsonProperty("Id")
	private Integer Id;
	@JsonProperty("C")
	private String ChannelNo;
	@JsonProperty("A")
	private List<GridProgram> programs;
	
	private Integer subSlot;
	

	// Maps each 30-minute sub-slot to the indices of the programs overlapping it
	private HashMap<Integer,List<Integer>> subSlotMap;
	
	
	public void filterPrograms(Integer subSlot) {
		List<GridProgram> selectedPrograms = new ArrayList<GridProgram>();
		// Slot n spans n*30 to (n+1)*30; slot 2 spans 60 to 90. A program at offset 50 lasting 20
		// ends at 70 and is kept by the second test; one from 90 to 120 is rejected.
		Integer slotStart = subSlot*30;
		Integer slotEnd = (subSlot+1)*30;
		for(GridProgram program: programs) {
			Integer programStart = program.getOffset();
			Integer programEnd = program.getOffset()+program.getDuration();
			// The third test keeps programs that cover the whole slot, such as 0 to 120 for slot
			// 2.
			if((programStart >= slotStart && programStart < slotEnd) ||(programEnd > slotStart && programEnd <= slotEnd) ||
					(programStart <= slotStart && programEnd >= slotEnd)) {
				selectedPrograms.add(program);
			}
		}
		
		setSubSlot(subSlot);
		// Replaces programs with the subset, so a later sortPrograms or filterPrograms call works
		// only on it.
		setPrograms(selectedPrograms);
	}
	
	@SuppressLint("UseSparseArrays") public void sortPrograms() {
		subSlotMap = new HashMap<Integer, List<Integer>>();
		
		// Fixed at eight slots, so a program starting at 240 or later is in no slot, while a long
		// program is listed in every slot it overlaps.
		for(Integer subSlot = 0; subSlot < 8; subSlot++) {
			List<Integer> selectedPrograms = new ArrayList<Integer>();
			Integer slotStart = subSlot*30;
			Integer slotEnd = (subSlot+1)*30;
			int i =0;
			for(GridProgram program: programs) {
				Integer programStart = program.getOffset();
				Integer programEnd = program.getOffset()+program.getDuration();
				if((programStart >= slotStart && programStart < slotEnd) ||(programEnd > slotStart && programEnd <= slotEnd) ||
						(programStart <= slotStart && programEnd >= slotEnd)) {
					// Stores positions in programs rather than the objects, so the map holds only
					// while that list is unchanged.
					selectedPrograms.add(i);
				}
				i++;
			}
			
			subSlotMap.put(subSlot, selectedPrograms);
		}
	}
	
	public List<GridProgram> getPrograms(int subSlot) {
		if (subSlot < 0) { 
			// A slot above 7, or a call before sortPrograms, finds no map entry and throws
			// NullPointerException.
			return null;
		}
		List<GridProgram> selectedPrograms = new ArrayList<GridProgram>();
		for(Integer idx: subSlotMap.get(subSlot)) {
			selectedPrograms.add(programs.get(idx));
		}
		return selectedPrograms;
	}
	
	public List<GridProgram> getPrograms() {
		return programs;
	}

	public void setPrograms(List<GridProgram> programs) {
		this.programs = programs;
	}

	public Integer getId() {
		return Id;
	}

	public void setId(Integer id) {
		Id = id;
	}

	public String getChannelNo() {
		return ChannelNo;
	}

	public void setChannelNo(String channelNo) {
		ChannelNo = channelNo;
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException{
	   
	    // Object.clone makes a shallow copy, so the clone shares the programs list and subSlotMap
	    // with the original.
	    return super.clone();
	}
	
	/***
	 * 
	 * @return Key Format: Id_ChannelNo
	 */
	public String getKey() {
		
		// For example Id 12 and channel "5.1" give "12_5.1".
		return getId()+"_"+getChannelNo();
	}

	public Integer getSubSlot() {
		return subSlot;
	}

	public void setSubSlot(Integer subSlot) {
		this.subSlot = subSlot;
	}
	
}
