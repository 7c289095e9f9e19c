package com.tordenex.mayada.hanawi;

/**
 * Attribute arrays of the app's own views, as declared in res/values/attrs.xml.
 */
final class ViewStyleables {

    private ViewStyleables() {
    }

    static final class Attrs {

        private Attrs() {
        }

        /**
         * 0 aspectAdjust (flags: width 1, height 2), 1 heightRatio, 2 parentId, 3 widthRatio;
         * aapt sorts the array by attribute id, which follows these names.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
