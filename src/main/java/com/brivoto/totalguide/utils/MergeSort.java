package com.brivoto.totalguide.utils;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.List;

/**
 * Stable, in-place merge sort. Elements must implement CriteriaComparable, or merge throws
 * ClassCastException. An empty or single-element list is left untouched.
 */
public class MergeSort {

    public static <T> void sort(List<T> values, int criteria) {
        mergesort(0, values.size() - 1, values, criteria);
    }

    private static <T> void mergesort(int low, int high, List<T> items, int criteria) {

        if (low < high) {

            // Written this way so large indices cannot overflow. For example, low 0 and high 5
            // give middle 2, so the halves are 0..2 and 3..5.
            int middle = low + (high - low) / 2;
            mergesort(low, middle, items, criteria);
            mergesort(middle + 1, high, items, criteria);
            merge(low, high, items, criteria);
        }
    }

    @SuppressLint("UseSparseArrays")
	private static <T> void merge(int low, int high, List<T> items, int criteria) {
        
        // Must match the split chosen in mergesort.
        int middle = low + (high - low) / 2;
        
        // Copies are keyed by index because items is overwritten while merging.
        HashMap<Integer, T> copies = new HashMap<Integer, T>();
        
        // Copy both parts into the helper map
        for(int i = low; i <= high; i++) {
            copies.put(i, items.get(i));
        }
        
        int i = low;
        int j = middle + 1;
        int k = low;
        
        // Copy the smallest values from either the left or the right side back to the original array
        while (i <= middle && j <= high) {
            
            // Using <= 0 takes the left element on ties, which keeps equal elements in their
            // original order.
            if (((CriteriaComparable<T>)copies.get(i)).compareTo(copies.get(j), criteria) <= 0) {
                items.set(k,copies.get(i));
                i++;
            } else {
                items.set(k,copies.get(j));
                j++;
            }
            k++;
        }
        
        // Copy the rest of the left side copy to the target array
        while (i <= middle) {
            items.set(k,copies.get(i));
            k++;
            i++;
        }
        
        // Copy the rest of the right side copy to the target array
        while (j <= high) {
            items.set(k,copies.get(j));
            k++;
            j++;
        }
    }
    
    public interface CriteriaComparable<T> {
        public int compareTo(T object, int criteria);
    }
}
