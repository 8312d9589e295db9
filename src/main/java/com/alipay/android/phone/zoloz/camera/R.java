package com.alipay.android.phone.zoloz.camera;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int capture_ing_mask = 2131034159;

        private color() {
        }
    }

    public static final class drawable {
        public static final int capture_ing = 2131165280;
        public static final int faceregion = 2131165283;

        private drawable() {
        }
    }
}
