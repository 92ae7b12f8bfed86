/*
 * Fills a grid with programs similar to the one behind a fetch URL. The constructor starts the
 * request at once, and its handler reports back through refreshContent on success or onError on
 * failure. refreshContent sets the grid count from the cache size and tells the fragment that data
 * arrived. Each cell shows the program image over a TV or movie placeholder, chosen from the
 * detail URL's data type, and shows the text title only when there is no image or the image fails
 * to load.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.fragments.SimilarProgramsFragment;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.SimilarProgramsHandler;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class SimilarProgramsAdapter extends BaseTwoLevelSimpleAdapter<Program> {

	/**
	 * Held weakly so the adapter does not keep a gone fragment alive; each callback checks get()
	 * for null before using it.
	 */
	private WeakReference<SimilarProgramsFragment> mContext;
	private SimilarProgramsHandler handler;
	private String mfetchUrl;
	private GatewayDataType type;
	
	public SimilarProgramsAdapter(SimilarProgramsFragment context, String fetchUrl) {
		mContext = new WeakReference<SimilarProgramsFragment>(context);
		mfetchUrl = fetchUrl;
		getData();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View itemView = convertView;
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			itemView = mInflater.inflate(R.layout.grid_element_similar_programs, parent, false);

			holder = new ViewHolder();
			holder.title = (TextView) itemView.findViewById(R.id.txtTitle);
			holder.icon = (ImageView) itemView.findViewById(R.id.thumbnail);
			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled cell starts with its title hidden; it becomes visible only when there is no
		// image URL or the image load fails.
		holder.title.setVisibility(View.INVISIBLE);

		final Program currentProgram = getItem(position);

		if (currentProgram != null) {
			// The data type is kept in a field and decides the placeholder below: the TV type
			// picks the TV image, and any other type picks the movie image.
			type = ProgramUtls.dataTypeFromUrl(currentProgram.getDetailUrl());
		}

		Drawable placeholder = ThemeService.getDrawable(R.drawable.pl_movie_md);
		if (type == GatewayDataType.GatewayDataType_TV) {
			placeholder = ThemeService.getDrawable(R.drawable.pl_tv_md);
		}

		if (currentProgram != null) {
			String imageUrl = currentProgram.getImageUrl();
			if (!Utils.isEmpty(imageUrl)) {
				
				final ViewHolder holder1 = holder;
				
				Picasso.with(parent.getContext()).load(imageUrl)
						.placeholder(placeholder).into(holder.icon, new Callback.EmptyCallback(){
							@Override
							public void onError() {
								holder1.title.setText(currentProgram.getTitle());
								holder1.title.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onSuccess() {
								holder1.title.setVisibility(View.INVISIBLE);
							}
						});
			} else {
				// Cancelling stops an earlier load for this recycled view from replacing the
				// placeholder later.
				Picasso.with(parent.getContext()).cancelRequest(holder.icon);
				holder.title.setText(currentProgram.getTitle());
				holder.title.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(placeholder);
			}
		}
		return itemView;
	}

	@Override
	public void getData() {
		handler = new SimilarProgramsHandler(this);
		RequestService.getProgramsFromSimilarUrl(handler, mfetchUrl);
	}

	@Override
	public void refreshContent(boolean dataSetChanged) {
		if (dataSetChanged) {
			// The count changes only when the data set changed, and it is taken from the cache
			// size.
			setCount(getCacheSize());
		}
		final SimilarProgramsFragment frag = mContext.get();
		if (frag != null)
			frag.onSuccess();
	}
	
	@Override
	public void onError(BaseResponse result){
		// Only errors from the similar-programs request type reach the fragment; a null result or
		// any other request type is ignored.
		if (result != null && result.getRequest().getRequestType() == R.integer.similar_programs) {
			final SimilarProgramsFragment frag = mContext.get();
			if (frag != null)
				frag.onError(result);
		}
	}

	@Override
	public void getSecondaryData(int start, int end) {}

	@Override
	public void cancelRequestsForData() {}
	
	static class ViewHolder{
		TextView title;
		ImageView icon;
	}

}
