package com.mivorio.chikhchoadev786971.app893464;

final class AppResources {
    private AppResources() {
    }

    static final class StyleableAttrs {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
