/*
 * Shows "For You" programs as rows with an image and airing text, loaded from a URL given at
 * construction. The constructor calls getData, which passes a ForYouDetailsHandler bound to this
 * adapter to RequestService along with the fixed image size. Errors and refreshes are reported to
 * a weakly held ForYouActivity and are skipped once it is gone or finishing. Each row is also
 * handed to a CustomOptionsViewAdapter after its content is bound.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.ForYouActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ForYouDetailsHandler;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class ForYouAdapter extends BaseSimpleAdapter<Program> {
    /**
     * This is held weakly so the adapter does not keep the activity alive; removeActivityHandler
     * clears it early.
     */
    private WeakReference<ForYouActivity> mContext;

	/**
	 * This is the drawable resource id used as the placeholder and as the image for programs
	 * without an image URL.
	 */
	private int idDefaultImage;
	private String url;

	private CustomOptionsViewAdapter optionsAdapter;

	static class ViewHolder {
		ImageView image;
		TextView airingTime;
	}

	/**
	 * The context is cast to ForYouActivity. All fields are set before getData, because getData
	 * reads url.
	 */
	public ForYouAdapter(Context context, String urlStr, int resIdDefaultImage, CustomOptionsViewAdapter custOptionsAdapter) {
		this.url = urlStr;
		this.idDefaultImage = resIdDefaultImage;
		this.mContext = new WeakReference<ForYouActivity>((ForYouActivity)context);
		this.optionsAdapter = custOptionsAdapter;
		getData();
	}

    /**
     * After this call, onError and refreshContent find no activity and return without doing
     * anything.
     */
    public void removeActivityHandler() {
        this.mContext.clear();
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_row_foryou, parent, false);
			holder = new ViewHolder();

			holder.image = (ImageView) view.findViewById(R.id.foryouImage);
			holder.airingTime = (TextView) view.findViewById(R.id.airings);

			// The background is set only when a row is inflated; recycled rows keep it.
			view.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Program currentProgram = (Program) getItem(position);

		String imageUrl = currentProgram.getImageUrl();
		// A recycled ImageView gets its pending load cancelled before the default image is set, so
		// a stale image cannot arrive later.
		if (!Utils.isEmpty(imageUrl)) {
			Picasso.with(parent.getContext()).load(imageUrl).placeholder(ThemeService.getDrawable(idDefaultImage)).into(holder.image);
		} else {
			Picasso.with(parent.getContext()).cancelRequest(holder.image);
			holder.image.setImageDrawable(ThemeService.getDrawable(idDefaultImage));
		}

		// The text is cleared rather than left, so a recycled row never shows a previous program's
		// airing text.
		if (currentProgram.getAiringInfo() != null) {
			holder.airingTime.setText(currentProgram.getAiringInfo());
		} else {
			holder.airingTime.setText("");
		}

		// Runs after the row content is bound, so the options adapter sees the filled row.
		optionsAdapter.onGetView(position, view);

		return view;
	}

	@Override
    public void getData() {
		final ForYouDetailsHandler responseHandler = new ForYouDetailsHandler(this);
		// The image width and height constants are sent along with the URL.
		RequestService.getForYouDetails(responseHandler, this.url, Constants.FOR_YOU_IMAGE_WIDTH, Constants.FOR_YOU_IMAGE_HEIGHT);
    }

	@Override
	public void onError(BaseResponse result) {
		ForYouActivity activity = mContext.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// The loader is removed first, then the activity is given the failing URL and the response
		// message.
		activity.removeLoader();
		activity.onDetailsError(url, result.getMessage());
	}

	public void refreshContent() {
		ForYouActivity activity = mContext.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Redraws the rows with the current data and then removes the loader; it does nothing if
		// the activity is gone or finishing.
		notifyDataSetChanged();
		activity.removeLoader();
    }

}
