package res;

/** The ML camera module's strings. */
public final class R {
    public static final class string {
        public static final int content = com.lansaro.android.R.string.kyc_ml_content;
        public static final int yes = com.lansaro.android.R.string.kyc_ml_yes;
        public static final int no = com.lansaro.android.R.string.kyc_ml_no;
        public static final int camera_live_port = com.lansaro.android.R.string.kyc_ml_camera_live_port;

        private string() {
        }
    }

    private R() {
    }
}
