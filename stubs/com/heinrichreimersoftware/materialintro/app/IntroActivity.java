// Stand-in for material-intro's IntroActivity (com.heinrichreimersoftware:material-intro, served by no Maven
// registry): the calls of IntroductionActivity, setFullscreen(boolean) and addSlide(SimpleSlide). The slides
// show one at a time with a "Suivant" button ("Terminer" on the last), which finishes the activity at the end.
package com.heinrichreimersoftware.materialintro.app;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {

    private final List<SimpleSlide> slides = new ArrayList<>();
    private int position;
    private boolean fullscreen;

    private LinearLayout root;
    private FrameLayout slideFrame;
    private LinearLayout buttonBar;
    private Button nextButton;

    /** Takes effect in onCreate, so it is called before super.onCreate. */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void addSlide(SimpleSlide slide) {
        slides.add(slide);
        // The first slide shows at once; a later one may turn "Terminer" back into "Suivant".
        showSlide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        slideFrame = new FrameLayout(this);
        root.addView(slideFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        buttonBar = new LinearLayout(this);
        buttonBar.setGravity(Gravity.END);
        buttonBar.setPadding(dp(16), dp(8), dp(16), dp(8));
        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> next());
        buttonBar.addView(nextButton);
        root.addView(buttonBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * Only this button pages forward in this stub, and there is no back step; material-intro's
     * IntroActivity shows the slides in a ViewPager that the user can also swipe.
     */
    private void next() {
        if (position < slides.size() - 1) {
            position++;
            showSlide();
        } else {
            finish();
        }
    }

    private void showSlide() {
        if (root == null || slides.isEmpty()) {
            return;
        }
        SimpleSlide slide = slides.get(position);
        int background = ContextCompat.getColor(this, slide.getBackground());
        int backgroundDark = ContextCompat.getColor(this, slide.getBackgroundDark());
        int textColor = ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(32), dp(32), dp(32), dp(32));

        TextView title = new TextView(this);
        title.setText(slide.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTextColor(textColor);
        title.setGravity(Gravity.CENTER);
        column.addView(title);

        ImageView image = new ImageView(this);
        image.setImageResource(slide.getImage());
        image.setPadding(0, dp(24), 0, dp(24));
        column.addView(image);

        TextView description = new TextView(this);
        description.setText(slide.getDescription());
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        description.setTextColor(textColor);
        description.setGravity(Gravity.CENTER);
        column.addView(description);

        View content = column;
        if (slide.isScrollable()) {
            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(column);
            content = scrollView;
        }
        slideFrame.removeAllViews();
        slideFrame.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        root.setBackgroundColor(background);
        buttonBar.setBackgroundColor(backgroundDark);
        getWindow().setStatusBarColor(backgroundDark);
        // The labels are fixed French strings here, where material-intro shows icon buttons for
        // next and finish.
        nextButton.setText(position == slides.size() - 1 ? "Terminer" : "Suivant");
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
