/*
 * Shows a swipeable tutorial of four full-screen images with a row of dots marking the current
 * slide. It closes from the cancel button, from back, or from a further swipe past the last slide.
 * The pager reports to this activity as its page listener. onPageSelected moves the highlighted
 * dot, while onPageScrollStateChanged and onPageScrolled together detect the swipe beyond the end.
 * Closing goes through onBackPressed, which opens HomeActivity in a fresh task unless the caller
 * passed "startHomeOnBack" as false.
 */
package com.brivoto.totalguide;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivoto.totalguide.services.ThemeService;

public class TutorialActivity extends NonSlidingBaseActivity implements ViewPager.OnPageChangeListener {

    private LinearLayout counter;
    private TutorialSlideShowAdapter sAdapter;
    private ViewPager slideShow;
    private View btnCancel;
    /**
     * Set while the pager rests on the last slide, so that a further drag there closes the
     * tutorial; cleared before closing so it fires once.
     */
    private boolean lastSlideReached = false;
    /**
     * Opening home is the default; a false "startHomeOnBack" extra just returns to the caller.
     */
    private boolean startHomeWhenClosed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
        setContentView(R.layout.activity_tutorial);

        startHomeWhenClosed = getIntent().getBooleanExtra("startHomeOnBack", true);

        slideShow = (ViewPager) findViewById(R.id.tutorial_slide_show);
        btnCancel = findViewById(R.id.cancel);
        counter = (LinearLayout) findViewById(R.id.counter);

        sAdapter = new TutorialSlideShowAdapter(this, new int[] { R.drawable.tutorial_1,
                R.drawable.tutorial_2, R.drawable.tutorial_3, R.drawable.tutorial_4 });
        slideShow.setAdapter(sAdapter);
        slideShow.setOnPageChangeListener(this);
        
        // Adds one dot per slide in slide order, so dot index i matches page i in onPageSelected.
        // The first dot starts selected and has no left margin, and each later dot is offset by
        // the gap dimension; four slides give four dots with three gaps.
        for (int i = 0; i < sAdapter.getCount(); i++) {
            ImageView circle = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.width = (int) getResources().getDimension(R.dimen.tutorial_counter_circle_width);
            params.height = (int) getResources().getDimension(R.dimen.tutorial_counter_circle_height);
            circle.setLayoutParams(params);
            if (i == 0) {
                circle.setImageDrawable(ThemeService.getDrawable(R.drawable.circle_selected));
            } else {
                params.leftMargin = (int) getResources().getDimension(
                        R.dimen.tutorial_counter_circle_gap);
                circle.setImageDrawable(ThemeService.getDrawable(R.drawable.circle_unselected));
            }
            counter.addView(circle, i);
        }
        
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancel shares the back path, so home is opened under the same rule.
                onBackPressed();
            }
        });
    }
    

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Finishing before home is started means the tutorial does not stay behind the home
        // screen.
        finish();
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
        if(startHomeWhenClosed){
            loadHomeScreen();
        }
    }
    
    public  void loadHomeScreen(){
        Intent intentHome = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK makes HomeActivity the only activity in the task.
        intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentHome);
    }

    /**
     * Builds each slide as a bare ImageView stretched to the pager by FIT_XY; the view itself
     * serves as the page key.
     */
    public static class TutorialSlideShowAdapter extends PagerAdapter {

        Context context;
        private int[] slides;

        public TutorialSlideShowAdapter(Context context, int[] slides) {
            this.context = context;
            this.slides = slides;
        }

        @Override
        public int getCount() {
            return slides.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the very view it added.
            return view == ((ImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView slide = new ImageView(context);
            slide.setPadding(0, 0, 0, 0);
            slide.setScaleType(ImageView.ScaleType.FIT_XY);
            Drawable drawable = ThemeService.getDrawable(slides[position]);
            slide.setImageDrawable(drawable);
            ((ViewPager) container).addView(slide, 0);
            return slide;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // Settling states are skipped, so the flag reflects the page the pager rests on when idle
        // or when a drag begins, not one it is animating through. After arriving on slide four,
        // the idle state sets the flag, and the next drag starts with it still set.
        if (state != ViewPager.SCROLL_STATE_SETTLING) {
            if (slideShow.getCurrentItem() == sAdapter.getCount() - 1) {
                lastSlideReached = true;
            } else {
                lastSlideReached = false;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Closing needs the last position with zero offset; a drag back towards slide three
        // reports an earlier position and does not close.
        if (lastSlideReached && position == sAdapter.getCount() - 1) {
            if(positionOffset ==0){
            lastSlideReached = false;
            onBackPressed();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Repaints every dot, so only the one at the selected index shows the selected drawable.
        for (int i = 0; i < counter.getChildCount(); i++) {
            ImageView circle = (ImageView) counter.getChildAt(i);
            if (i == position) {
                circle.setImageDrawable(ThemeService.getDrawable(R.drawable.circle_selected));
            } else {
                circle.setImageDrawable(ThemeService.getDrawable(R.drawable.circle_unselected));
            }
        }
    }

    
}
