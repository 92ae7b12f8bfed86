/*
 * Shows curated home-screen programs as list rows and receives new lists from HomeScreenService
 * through the ProgramListHandler callback. getView recycles rows through a ViewHolder, labels each
 * row by its curated type, alternates row backgrounds and passes the row to the hosting
 * HomeActivity's options adapter. newList swaps the adapter's contents while the activity is in
 * front. It shows the slideshow on the first non-empty list and refreshes the list afterwards, and
 * it asks the service to collect again when a list comes back empty.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivoto.totalguide.HomeActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.HomeScreenService;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.ui.ExtendedTextView;
import com.brivoto.totalguide.utils.Utils;

import java.util.List;

public class HomeScreenListAdapter extends ArrayAdapter<HomeScreenService.CuratedItem> implements HomeScreenService.ProgramListHandler {
    List<HomeScreenService.CuratedItem> list;
    LayoutInflater inflater;
    /**
     * Counts re-collection requests after empty lists; only the values 0 and 1 allow a retry, so
     * the adapter makes at most two retries in its lifetime.
     */
    int curatedCallRetries = 0;
    /**
     * True until the first non-empty list arrives, which adds the slideshow instead of notifying
     * the list.
     */
    private boolean firstfetch = true;

    public HomeScreenListAdapter(Context context, int resource,
            List<HomeScreenService.CuratedItem> objects) {
        super(context, resource, objects);
        this.inflater = LayoutInflater.from(context);
        this.list = objects;
    }

    private class ViewHolder {
        ExtendedTextView tag;
        ExtendedTextView title;
        ExtendedTextView synopsis;
        ExtendedTextView airingInfo;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        HomeScreenService.CuratedItem curatedNode = getItem(position);
        // A row is inflated, and its views cached in the holder, only when no recycled view is
        // offered.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_row_home, parent, false);
            holder = new ViewHolder();

            holder.tag = (ExtendedTextView) rowView.findViewById(R.id.tag);
            holder.title = (ExtendedTextView) rowView.findViewById(R.id.title);
            holder.synopsis = (ExtendedTextView) rowView.findViewById(R.id.synopsis);
            holder.airingInfo = (ExtendedTextView) rowView.findViewById(R.id.airings);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Types without a case leave the tag with whatever text the recycled row already had.
        switch (curatedNode.type) {
            case WHATS_ON:
                holder.tag.setText(Utils.getStringFromResource(R.string.whatson));
                break;
            case FOR_YOU:
                holder.tag.setText(Utils.getStringFromResource(R.string.foryou));
                break;
            case FAV:
                holder.tag.setText(Utils.getStringFromResource(R.string.fav));
                break;
            case DVR:
                holder.tag.setText(Utils.getStringFromResource(R.string.dvr));
                break;
            default:
                break;
        }

        holder.title.setText(curatedNode.program.getTitle());

        // The synopsis is cleared explicitly so that a recycled row does not keep the previous
        // item's text.
        if (!Utils.isEmpty(curatedNode.program.getSynopsis()))
            holder.synopsis.setText(curatedNode.program.getSynopsis());
        else
            holder.synopsis.setText("");
        holder.airingInfo.setText(curatedNode.program.getAiringInfo());

        // Odd positions use the odd-row colour; for example, position 3 gets listRowOdd and
        // position 4 gets listRowEven.
        if (position % 2 == 1) {
            rowView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowOdd));
        } else {
            rowView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
        }

        // The cast requires the adapter's context to be a HomeActivity.
        CustomOptionsViewAdapter optionsAdapter = ((HomeActivity) getContext())
                .getOptionsAdapter();
        optionsAdapter.onGetView(position, rowView);

        return rowView;
    }

    /**
     * Replace old list with new list returned by curation service
     * @param curatedCollection
     * @param curatedCollectionHavingImages
     */
    @Override
    public void newList(List<HomeScreenService.CuratedItem> curatedCollection,
            List<HomeScreenService.CuratedItem> curatedCollectionHavingImages) {
        LogService.d("HOMESCREENADAPTER", "Got collection of size - " + curatedCollection.size());
        HomeActivity activity = (HomeActivity) getContext();

        final HomeActivity ac = activity;
        // Lists that arrive while the activity is not in front are dropped, and the current rows
        // are kept.
        if (((HomeActivity) getContext()).isInFront) {
            // Because the list is cleared first, an empty result also empties the list.
            clear();
            if (curatedCollection.size() > 0) {
                addAll(curatedCollection);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the first non-empty list adds the slideshow; later lists notify the
                        // list and hide the spinner instead.
                        if (firstfetch) {
                            ac.addSlideShow();
                            firstfetch = false;
                        } else {
                            notifyDataSetChanged();
                            ac.hideSpinner();
                        }
                    }
                });
            } else if (curatedCallRetries <= 1) {
                HomeScreenService.startCollecting();
                curatedCallRetries += 1;
            }
        }
    }

}
