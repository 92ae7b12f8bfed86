/*
 * Fetches a document from a URL and shows it in a WebView, restyled for the app's dark theme. The
 * URL and page title come from the fragment's arguments under "detailsUrl" and "pageTitle". The
 * host activity receives the title through the interface captured in onAttach. The fetched
 * response goes to ApplicationDetailsHandler, which reaches the fragment through a weak reference.
 * It checks the Content-Type, wraps the content in a style header and loads it on the UI thread.
 * When the page finishes, the loader is hidden and, inside CreateAccountActivity, the accept
 * button is enabled; on failure an alert is shown instead.
 */
package com.brivoto.totalguide.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoto.totalguide.CreateAccountActivity;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutApplicationDetailsFragment extends Fragment {

	/**
	 * Set in onAttach and used in both onCreateView and onDestroyView, so the host activity must
	 * implement the interface before the view is built.
	 */
	private webViewPageInterface interfaceCall;
	private View loader;
	private TextView title;
	private WebView webView;
	/**
	 * Read only in onCreateView, so setTitleVisibility takes effect only if it is called before
	 * the view is created.
	 */
	private int titleVisibility = View.VISIBLE;

	public interface webViewPageInterface {
		public void setPageTitle(String pageTitle);
	}

	public static Fragment newInstance() {
		AboutApplicationDetailsFragment mFragment = new AboutApplicationDetailsFragment();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.webview, container, false);
		title = (TextView) fragmentView.findViewById(R.id.title);
		webView = (WebView) fragmentView.findViewById(R.id.webView);
		loader = fragmentView.findViewById(R.id.loader);
		loader.setBackground(null);
		loader.setVisibility(View.VISIBLE);

		// newInstance sets no arguments, so the caller must supply a Bundle; without one,
		// getArguments() returns null and this line throws.
		final String webUrl = getArguments().getString("detailsUrl");

		String pageTitle = getArguments().getString("pageTitle");

		interfaceCall.setPageTitle(pageTitle);
		title.setText(pageTitle);
		title.setVisibility(titleVisibility);

		webView.setBackgroundColor(getResources().getColor(R.color.black));
		// Only starts the fetch; the WebView is filled later, when the handler's onComplete posts
		// the content to the UI thread.
		RequestService.getHTMLFromUrl(new ApplicationDetailsHandler(this),
				webUrl);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			} // return true keeps links from being loaded into the webview

			@Override
			public void onPageFinished(WebView view, final String url) {
				loader.setVisibility(View.GONE);
				Activity act = getActivity();
				if (act instanceof CreateAccountActivity) {
					((CreateAccountActivity) act).enableAcceptBtn();
				}
			}
		});

		return fragmentView;
	}

	public void setTitleVisibility(int visibility) {
		titleVisibility = visibility;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			interfaceCall = (webViewPageInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	private class ApplicationDetailsHandler implements ResponseHandler {
		private WeakReference<AboutApplicationDetailsFragment> context;

		public ApplicationDetailsHandler(AboutApplicationDetailsFragment fragment) {
			context = new WeakReference<AboutApplicationDetailsFragment>(
					fragment);
		}

		@Override
		public void onComplete(BaseResponse result) {
			final BaseResponse html = result;
			// Defaults to true, so a response with no Content-Type header is rendered as HTML; if
			// several headers match, the last one decides.
			boolean isHtml = true;
			// Any exception while reading the headers is swallowed and isHtml keeps its value at
			// that point.
			try {
				for (String header : result.getHeaders().keySet()) {
					if (header != null
							&& header.trim().equalsIgnoreCase("content-type")) {
						LogService.d("HEADER",
								"Content-Type: " + result.getHeaders().get(header));
						String contentHeader = result.getHeaders().get(header);
						// This is a substring search, so "text/html; charset=UTF-8" counts as HTML
						// and "text/plain" does not.
						Pattern p = Pattern.compile("text/html", Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(contentHeader);
						isHtml = m.find();
					}
				}
			} catch (Exception e) {

			}
			final boolean isHtmlContent = isHtml;
			Utils.postToUIThread(new Runnable() {
				public void run() {
					AboutApplicationDetailsFragment fragment = context.get();
					// The fragment may have been collected or detached while the request was in
					// flight; in that case the response is dropped.
					if (fragment != null && fragment.getActivity() != null) {
						byte[] htmlByteData = html.getByteData();
						if (htmlByteData != null) {
							String styleTag = "<head><style type='text/css'>" +
									"@font-face {"+
									"font-family: 'museo_100';" +
									"src: url('file://"+ MainApplication.getFontsPath() + "/museosans_100-webfont.ttf');"+
									"} "+
									"body, pre{ background:#000; color: #808080; font-family: 'museo_100', arial; padding:0 15px} body > div > ol > li, b{ color:#fff } ol li li{color: #808080;}" +
									"</style></head>";
							// Decoded with the platform default charset.
							String data = new String(html.getByteData());
							// Fallback used when the HTML has no extractable body: the raw data is
							// wrapped as it is.
							String htmlStr = "<html>"+styleTag+"<body>"+data+"</body></html>";
							if (isHtmlContent) {
								try {
									// Keeps only the source's body element, so its own head is
									// replaced by styleTag; a null result or an exception leaves
									// the fallback in place.
									String htmlData = getBodyFromHTML(data);
									if (htmlData != null) {
										htmlStr = "<html>"+styleTag+htmlData+"</html>";
									}
								} catch (Exception ie) {

								}
							} else {
								// Non-HTML text is escaped and put in a pre block, so markup
								// characters show literally and line breaks are kept.
								htmlStr = "<html>"+styleTag+"<body><pre>"+TextUtils.htmlEncode(data)+"</pre></body></html>"; 
							}
							webView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", "about:blank"); 
						} else {
							// Null byte data is treated the same as a failed request.
							showError(getResources().getString(
									R.string.loading_error));
						}
					}
				}
			});
		}

		// Strips HTML comments and returns the body element, or null if none is found.
		private String getBodyFromHTML(String HtmlData) {
			// Each removal creates a fresh matcher over the shortened string, and the search
			// restarts from the beginning. Example: "a<!--x-->b<!--y-->c" becomes "ab<!--y-->c"
			// and then "abc". Without DOTALL, '.' does not match newlines, so a comment that spans
			// several lines is left in place.
			String HtmlStr = new String(HtmlData);
			Pattern p = Pattern.compile("<!--.*?-->");
			Matcher m = p.matcher(HtmlStr);
			while (m.find()) {
				HtmlStr = HtmlStr.substring(0, m.start()) + HtmlStr.substring(m.end());
				m = p.matcher(HtmlStr);
			}
			String body = HtmlStr;
			Pattern patternStartTag = Pattern.compile("<body.*?>",
					Pattern.CASE_INSENSITIVE);
			Matcher matchStartTag = patternStartTag.matcher(body);
			// The lazy ".*?" stops at the first '>'. For "<head/><body id='m'>hi</body></html>"
			// the result is "<body id='m'>hi</body>", with both tags included.
			if (matchStartTag.find()) {
				body = body.substring(matchStartTag.start());
				Pattern patternEndTag = Pattern.compile("</body.*?>", Pattern.CASE_INSENSITIVE);
				Matcher matchEndTag = patternEndTag.matcher(body);
				if (matchEndTag.find()) {
					body = body.substring(0, matchEndTag.end());
					return body;
				}
			}
			return null;
		}

		@Override
		public void onError(BaseResponse result) {
			Utils.postToUIThread(new Runnable() {
				public void run() {
					AboutApplicationDetailsFragment fragment = context.get();
					if (fragment != null && fragment.getActivity() != null) {
						// Errors always show the generic loading message, never the server's
						// message.
						showError(getResources().getString(R.string.loading_error));
					}
				}
			});
		}

		private void showError(final String message) {
			AboutApplicationDetailsFragment fragment = context.get();
			if (fragment != null && fragment.getActivity() != null) {
				Activity act = fragment.getActivity();
				// Inside CreateAccountActivity the accept controls are removed, so acceptance is
				// not offered for a document that failed to load.
				if (act instanceof CreateAccountActivity) {
					LinearLayout acceptBtnContainer = (LinearLayout)act.findViewById(R.id.accept_button_container);
					acceptBtnContainer.setVisibility(View.GONE);
				}
				loader.setVisibility(View.INVISIBLE);
				Utils.showAlert(getActivity(), message);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Clears any alert this fragment showed, then resets the host title to the settings label.
		Utils.removeAlert(getActivity());
		super.onDestroyView();

		interfaceCall
				.setPageTitle(getResources().getString(R.string.settings));
	}
}
