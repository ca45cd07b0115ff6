// Stand-in for material-intro's SimpleSlide (com.heinrichreimersoftware:material-intro, served by no Maven
// registry): the Builder calls of IntroductionActivity, each taking a resource id.
package com.heinrichreimersoftware.materialintro.slide;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * One slide of an IntroActivity: title, description, image and background colours. The getters are
 * read by the stand-in IntroActivity only.
 */
public class SimpleSlide {

    private final int title;
    private final int description;
    private final int image;
    private final int background;
    private final int backgroundDark;
    private final boolean scrollable;

    SimpleSlide(Builder builder) {
        title = builder.title;
        description = builder.description;
        image = builder.image;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        scrollable = builder.scrollable;
    }

    @StringRes
    public int getTitle() {
        return title;
    }

    @StringRes
    public int getDescription() {
        return description;
    }

    @DrawableRes
    public int getImage() {
        return image;
    }

    @ColorRes
    public int getBackground() {
        return background;
    }

    @ColorRes
    public int getBackgroundDark() {
        return backgroundDark;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public static class Builder {
        private int title;
        private int description;
        private int image;
        private int background;
        private int backgroundDark;
        private boolean scrollable;

        public Builder title(@StringRes int title) {
            this.title = title;
            return this;
        }

        public Builder description(@StringRes int description) {
            this.description = description;
            return this;
        }

        public Builder image(@DrawableRes int image) {
            this.image = image;
            return this;
        }

        public Builder background(@ColorRes int background) {
            this.background = background;
            return this;
        }

        public Builder backgroundDark(@ColorRes int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        public Builder scrollable(boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        /**
         * build checks nothing in this stub, unlike material-intro, whose build throws
         * IllegalArgumentException when no background was set; here a missing background stays 0
         * and fails only when IntroActivity looks up its colour.
         */
        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
