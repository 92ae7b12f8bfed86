/*
 * Shows one celebrity's biography screen. onCreate reads the Celebrity from the "Celeb" argument,
 * and onCreateView renders it into name, birth, death and zodiac text, an image loaded over a
 * themed placeholder, and an HTML biography in a WebView. The favorites button gets a click
 * listener only when the celebrity has an id. Its activated state is recomputed by refreshFavState
 * from the user's favorite celebrity ids, on each resume and on every local "fav_update_event"
 * broadcast received between onResume and onPause. newInstance sets no arguments, so the caller
 * must supply "Celeb" before onCreate runs.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Celebrity;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.MyFavoritesService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * Fragment displays biography details of a particular celebrity
 *
 */
public class CelebrityBiographyFragment extends Fragment {

    private Celebrity celeb;               //Model that holds the celebrity details
    private TextView name, birthDetails, deathDetails, zodiac;
    private WebView biography;
    private ImageView image;
    private TextView imageCredits;
    /**
     * Assigned in onCreateView and read by refreshFavState, so refreshFavState must not run before
     * the view is created.
     */
    View favButton;
    /**
     * Full page built in onCreateView from the biography text, the font path and the inline style,
     * then loaded into the WebView.
     */
    String biographyHtml;   //holds the biography details in html format
    String biographyTxt;    //holds the biography details in text format

    /**
     * Registered only between onResume and onPause, so favorite changes made while paused are
     * picked up by the refreshFavState call in onResume instead.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFavState();
        }
    };

    /**
     * A function to create the instance of the fragment.
     */
    public static Fragment newInstance() {
        CelebrityBiographyFragment mFragment = new CelebrityBiographyFragment();
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when no arguments were set, and the cast fails if "Celeb" holds
        // another type, so a fragment created without a Celebrity fails here.
        celeb = (Celebrity) getArguments().getSerializable("Celeb");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empty defaults leave the matching TextViews blank when the celebrity lacks that field.
        String birthtxt = "", zodiactxt = "", creditName = "";
        View fragmentView = inflater.inflate(R.layout.celeb_fragment_biography, container, false);
        name = (TextView) fragmentView.findViewById(R.id.name);
        birthDetails = (TextView) fragmentView.findViewById(R.id.birthDetails);
        deathDetails = (TextView) fragmentView.findViewById(R.id.deathDetails);
        zodiac = (TextView) fragmentView.findViewById(R.id.zodiac);
        biography = (WebView) fragmentView.findViewById(R.id.biography);
        // Black matches the page's own black html background, so the WebView shows no differently
        // coloured edges while loading.
        biography.setBackgroundColor(getResources().getColor(R.color.black));
        image = (ImageView) fragmentView.findViewById(R.id.image);
        imageCredits = (TextView) fragmentView.findViewById(R.id.image_credits);
        favButton = fragmentView.findViewById(R.id.favButton);

        // Without an id the button stays in the layout but is invisible (INVISIBLE keeps its
        // space), gets no listener, and refreshFavState leaves its activated state untouched.
        if (celeb.getId() == null) {
            favButton.setVisibility(View.INVISIBLE);
        } else {
            favButton.setOnClickListener(new MyFavoritesService.FavButtonClickListener(celeb.getId(), GatewayDataType.GatewayDataType_CELEBRITY));
        }

        if (celeb != null) {
            //to set the image credits
            if (!Utils.isEmpty(celeb.getImageCredit())) {
                imageCredits.setText(celeb.getImageCredit());
                imageCredits.setVisibility(View.VISIBLE);
            } else {
                imageCredits.setVisibility(View.GONE);
            }

            //Show the credit name if present
            if (celeb.getCreditName() != null)
                creditName = celeb.getCreditName();

            //Check and set the celebrity details pertaining to birth and death
            if (!Utils.isEmpty(celeb.getDateOfBirth())) {
                // With date D and place P the text is the "born" string, D, the "in" string and P
                // joined by single spaces; with only P the date is skipped; with neither the text
                // stays empty.
                birthtxt = getResources().getString(R.string.born) + " " + celeb.getDateOfBirth();
                if (!Utils.isEmpty(celeb.getBirthPlace())) {
                    birthtxt += (" " + getResources().getString(R.string.in) + " " + celeb.getBirthPlace());
                }
            } else if (!Utils.isEmpty(celeb.getBirthPlace())) {
                birthtxt = getResources().getString(R.string.born) + " " + getResources().getString(R.string.in) + " " + celeb.getBirthPlace();
            }

            // GONE, not INVISIBLE, so a living celebrity's layout collapses the death line
            // entirely.
            if (!Utils.isEmpty(celeb.getDateOfDeath())) {
                String deathtxt = getResources().getString(R.string.died) + " " + celeb.getDateOfDeath();
                deathDetails.setVisibility(View.VISIBLE);
                deathDetails.setText(deathtxt);
            } else {
                deathDetails.setVisibility(View.GONE);
            }

            //Set the celebrity zodiac sign if it exists
            if (celeb.getZodiac() != null) {
                // Only null is checked here, so an empty zodiac string still shows the label
                // followed by a space.
                zodiactxt = getResources().getString(R.string.zodiac) + " " + celeb.getZodiac();
            }

            //Activate the above data on the screen now
            name.setText(creditName);
            birthDetails.setText(birthtxt);
            zodiac.setText(zodiactxt);

            //Set the placeholder celebrity image and then try getting the original image
            Drawable placeholderDrawable = ThemeService.getDrawable(R.drawable.pl_celebrity);
            // Set first so the view shows the placeholder even when there is no image URL; Picasso
            // also shows it while the real image loads.
            image.setImageDrawable(placeholderDrawable);

            if (celeb != null) {
                String imageUrl = celeb.getImageUrl();
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.with(getActivity()).load(imageUrl).placeholder(placeholderDrawable).into(image); //show the placeholder image till we get the actual
                }
            }

            //Set the celebrity biography with the Html content so as to display the special text in a web view
            if (!Utils.isEmpty(celeb.getBiography())) {
                // The first pattern turns each backslash-quote pair into a plain quote, e.g. He
                // said \"hi\" becomes He said "hi"; the second removes newline characters.
                String biographyText = celeb.getBiography().replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                // The biography text is inserted unescaped inside the body, so any markup it holds
                // is rendered; the font is read from a file URL under
                // MainApplication.getFontsPath().
                biographyHtml = "<html>\n<head>\n<style type=\"text/css\">\n@font-face{font-family: 'museo_100'; src: url(\"file://" + MainApplication.getFontsPath() + "/museosans_100-webfont.ttf\");}\n" + "html {background: #000000}\n body {font-family: 'museo_100', arial; font-size: 15.0; color: #ACACAC;}\n</style>\n</head>\n<body id=\"textBody\">" + biographyText + "</body>\n</html>";
                // A null base URL with "about:blank" as the history URL.
                biography.loadDataWithBaseURL(null, biographyHtml, "text/html", "utf-8", "about:blank");
                // Returning true consumes every touch, so the WebView neither scrolls nor follows
                // links inside the biography.
                biography.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            } else {
                // INVISIBLE keeps the WebView's space when there is no biography.
                biography.setVisibility(View.INVISIBLE);
            }
        }
        return fragmentView;
    }

    //Function to set the checkbox state of the favorites button correctly
    public void refreshFavState() {
        // Re-enabled on every refresh; activated then mirrors whether the id is in the user's
        // favorite celebrities.
        favButton.setEnabled(true);
        if (celeb.getId() != null) {
            if (UserProfileService.getFavCelebrities().contains(celeb.getId())) {
                favButton.setActivated(true);
            } else {
                favButton.setActivated(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFavState();
        // Paired with the unregister in onPause, so the receiver is registered at most once at a
        // time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("fav_update_event"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }
}
