/*
 * Holds this build's fixed configuration and the image sizes it sends to the server. Every static
 * field initializer that calls resources() runs when the class first loads, so
 * MainApplication.getContext() has to yield a context before anything touches Constants. The
 * resource values are read only at that moment and are not re-read afterwards. ApplicationConfig
 * is an immutable holder, and applicationConfig is its one instance here. The supported-language
 * list is the exception: it is read from resources on every call.
 */
package com.brivoto.totalguide.utils;

import android.content.res.Resources;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;

import java.util.Arrays;
import java.util.List;

/**
 * Build-time configuration of the app. The image sizes sent to the server come from the integer
 * resources of the same names.
 */
public class Constants {

    /**
     * The settings of one build of the app: which providers it serves and where its servers are.
     */
    public static class ApplicationConfig {
        /**
         * All five settings are final and set only by the constructor, so a config never changes
         * after it is built.
         */
        private final boolean multiTenant;
        private final boolean environmentSelection;
        private final String msoId;
        private final String defaultBaseUrl;
        private final String defaultBaseAdvertiseUrl;

        public ApplicationConfig(boolean multiTenant, boolean environmentSelection, String msoId,
                                 String defaultBaseUrl, String defaultBaseAdvertiseUrl) {
            this.multiTenant = multiTenant;
            this.environmentSelection = environmentSelection;
            this.msoId = msoId;
            this.defaultBaseUrl = defaultBaseUrl;
            this.defaultBaseAdvertiseUrl = defaultBaseAdvertiseUrl;
        }

        /** True when the user picks the provider from the server's list. */
        public boolean isMultiTenant() {
            return multiTenant;
        }

        /** True when the settings screen lets a developer pick the server environment. */
        public boolean enableEnvironmentSelection() {
            return environmentSelection;
        }

        /** The one provider of a single-tenant build. */
        public String getMsoId() {
            return msoId;
        }

        /** Host and port of the main server, without a scheme. */
        public String getDefaultBaseUrl() {
            return defaultBaseUrl;
        }

        /** The advertising server, with its scheme. */
        public String getDefaultBaseAdvertiseUrl() {
            return defaultBaseAdvertiseUrl;
        }

        /** ISO-639 language codes; the first one is the fallback. */
        public List<String> getApplicationSupportedLanguages() {
            // Reads the string array again on each call. Arrays.asList wraps that fresh array in a
            // fixed-size list, so add or remove throws.
            return Arrays.asList(resources().getStringArray(R.array.language_codes));
        }
    }

    /**
     * A multi-tenant build with environment selection on. Its msoId is null, so getMsoId returns
     * null here. The main server is given as host and port with no scheme, while the advertising
     * URL includes its scheme.
     */
    public static final ApplicationConfig applicationConfig =
            new ApplicationConfig(true, true, null, "localhost:8642", "http://localhost:8642");

    /**
     * Captured once at class load from the resources current at that moment.
     */
    public static String applicationName = resources().getString(R.string.app_name);

    /**
     * These flags are public and not final, so any code may change them at run time.
     */
    public static boolean isGetMSOInfoFromServer = true;
    public static boolean isGetTimeZoneInfoFromServiceDetails = true;
    public static boolean disableSSLforInternalEnvironments = true;

    /**
     * Each size is read once from its integer resource at class load. None is final, so later
     * assignments replace the resource value for the rest of the process.
     */
    public static int CAST_CREW_IMAGE_WIDTH = integer(R.integer.cast_crew_image_width);
    public static int CAST_CREW_IMAGE_HEIGHT = integer(R.integer.cast_crew_image_height);
    public static int CELEB_SCHEDULE_IMAGE_WIDTH = integer(R.integer.celeb_schedule_image_width);
    public static int CELEB_SCHEDULE_IMAGE_HEIGHT = integer(R.integer.celeb_schedule_image_height);
    public static int CELEBRITY_BIOGRAPHY_IMAGE_WIDTH = integer(R.integer.celebrity_biography_image_width);
    public static int CELEBRITY_BIOGRAPHY_IMAGE_HEIGHT = integer(R.integer.celebrity_biography_image_height);
    public static int CHANNEL_THUMBNAIL_WIDTH = integer(R.integer.channel_thumbnail_width);
    public static int CHANNEL_THUMBNAIL_HEIGHT = integer(R.integer.channel_thumbnail_height);
    public static int CREDITS_IMAGE_WIDTH = integer(R.integer.credits_image_width);
    public static int CREDITS_IMAGE_HEIGHT = integer(R.integer.credits_image_height);
    public static int DVR_IMAGE_WIDTH = integer(R.integer.dvr_image_width);
    public static int DVR_IMAGE_HEIGHT = integer(R.integer.dvr_image_height);
    public static int FAVORITES_IMAGE_WIDTH = integer(R.integer.favorites_image_width);
    public static int FAVORITES_IMAGE_HEIGHT = integer(R.integer.favorites_image_height);
    public static int FOR_YOU_IMAGE_WIDTH = integer(R.integer.for_you_image_width);
    public static int FOR_YOU_IMAGE_HEIGHT = integer(R.integer.for_you_image_height);
    public static int HOME_SCREEN_CAROUSEL_IMAGE_WIDTH = integer(R.integer.home_screen_carousel_width);
    public static int HOME_SCREEN_CAROUSEL_IMAGE_HEIGHT = integer(R.integer.home_screen_carousel_height);
    public static int PROGRAM_SYNOPSIS_IMAGE_WIDTH = integer(R.integer.program_synopsis_image_width);
    public static int PROGRAM_SYNOPSIS_IMAGE_HEIGHT = integer(R.integer.program_synopsis_image_height);
    public static int SEARCH_IMAGE_WIDTH = integer(R.integer.search_image_width);
    public static int SEARCH_IMAGE_HEIGHT = integer(R.integer.search_image_height);
    public static int SIMILAR_IMAGE_WIDTH = integer(R.integer.similar_image_width);
    public static int SIMILAR_IMAGE_HEIGHT = integer(R.integer.similar_image_height);
    public static int VIEW_BY_CHANNEL_WIDTH = integer(R.integer.view_by_channel_width);
    public static int VIEW_BY_CHANNEL_HEIGHT = integer(R.integer.view_by_channel_height);
    public static int WHATS_ON_IMAGE_WIDTH = integer(R.integer.whats_on_image_width);
    public static int WHATS_ON_IMAGE_HEIGHT = integer(R.integer.whats_on_image_height);

    /**
     * Goes through the application context on every call rather than caching a Resources object.
     */
    private static Resources resources() {
        return MainApplication.getContext().getResources();
    }

    /**
     * Throws if the resource id has no integer value.
     */
    private static int integer(int resId) {
        return resources().getInteger(resId);
    }
}
