/*
 * Shows a three-slide full-screen introduction built on the material-intro IntroActivity. Each
 * slide has a title, description, image and background colour, and none of them scrolls. The third
 * slide is the only one with different normal and dark backgrounds.
 */
package fr.calnofen.allexi.main;

import android.os.Bundle;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;
import com.welremex.tessa.demo.R;

/**
 * Introduction Slide Activity
 */
public class IntroductionActivity extends IntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which builds the screen, so the fullscreen setting is already
        // in place when that happens.
        setFullscreen(true);
        // Slides are added after the base class is created, and addSlide keeps them in the order
        // they are added.
        super.onCreate(savedInstanceState);

        //----Step 1
        addSlide(new SimpleSlide.Builder()
                .title(R.string.tuto_1_title)
                .description(R.string.tuto_1_desc)
                .image(R.mipmap.search_intro)
                .background(R.color.indigo)
                .backgroundDark(R.color.indigo)
                .scrollable(false)
                .build());

        //----Step 2
        addSlide(new SimpleSlide.Builder()
                .title(R.string.tuto_2_title)
                .description(R.string.tuto_2_desc)
                .image(R.mipmap.price_intro)
                .background(R.color.colorAccent)
                .backgroundDark(R.color.colorAccent)
                .scrollable(false)
                .build());

        //----Step 3
        addSlide(new SimpleSlide.Builder()
                .title(R.string.tuto_3_title)
                .description(R.string.tuto_3_desc)
                .image(R.mipmap.map_intro)
                .background(R.color.colorPrimary)
                .backgroundDark(R.color.colorPrimaryDark)
                .scrollable(false)
                .build());
    }
}
