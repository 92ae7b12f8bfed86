/*
 * Handles a downloaded zip of branding assets for one MSO. The Last-Modified header value, with
 * its first and last characters removed, is saved in shared preferences under the request URL. A
 * non-empty body is written to a temp file, extracted into the MSO's folder under the branding
 * assets path, and the temp file is deleted. After extraction the receiver is notified with the
 * request's SN and the download time is recorded. An empty body skips extraction but still
 * notifies. Any exception goes to onError, which also posts the SN.
 */
package com.brivoto.totalguide.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.runnables.ZipDataRunnable;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ZipAssetsHandler implements ResponseHandler{
	private WeakReference<ZipDataHandler> mContext;
	private String msoId;
	
	public ZipAssetsHandler(ZipDataHandler context, String msoId){
		 mContext = new WeakReference<ZipDataHandler>(context);
		 this.msoId = msoId;
	}

	@Override
	public void onComplete(BaseResponse result) {
		
		try{
			//Save the last modified time in prefs
			HashMap<String, String> headers = result.getHeaders();
			for(String key : headers.keySet()){
				// Header names are matched case-insensitively, as HTTP treats them.
				if(!Utils.isEmpty(key) && key.equalsIgnoreCase("Last-Modified")){
					String value = headers.get(key);
					// Drops the first and last characters, so a value written as "abc" surrounded
					// by quote marks is stored as abc; a value shorter than two characters throws
					// and ends in onError.
					String lastModified = value.substring(1,value.length()-1);
					SharedPreferences preferences = MainApplication.getContext().getSharedPreferences(
							"TotalGuidePreferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(result.getRequest().getUrlStr(), lastModified);
					// commit writes synchronously on this thread.
					editor.commit();
				}
			}
			byte[] zipFileData = (byte[])result.getByteData();
			if(zipFileData!=null && zipFileData.length>0){
				File temp = File.createTempFile( "file", ".zip" );	
				try{
					FileOutputStream fos = new FileOutputStream(temp.getAbsolutePath());
					try{
						fos.write(zipFileData);
					}
					finally{
						// The stream is closed even when write throws.
						fos.close();
					}
					Utils.extractFile(temp.getAbsolutePath(), Utils.getBrandingAssetsFolderPath() + "/" + msoId + "/");
				}
				finally{
					// The temp file is removed whether or not extraction succeeded.
					temp.delete();
				}
				Utils.postToUIThread(new ZipDataRunnable(mContext, result.getRequest().getSN()));
				// The download time is recorded only after a successful extraction.
				UserProfileService.setDownLoadTime(result.getRequest().getUrlStr());
			}
			else{
				Utils.postToUIThread(new ZipDataRunnable(mContext, result.getRequest().getSN()));
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
			onError(result);
		}
	}

	@Override
	public void onError(BaseResponse result) {
		Utils.postToUIThread(new ZipDataRunnable(mContext, result.getRequest().getSN()));
	}

}
