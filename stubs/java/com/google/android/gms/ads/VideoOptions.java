/* Stand-in for Google Mobile Ads, which is not served here: a plain ad for any real ad unit id,
 * a no-fill error for "none" or an empty id, answered on the main thread. */
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        /**
         * Both setters drop their value, while the library's builder keeps them in the options it
         * builds.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public Builder setCustomControlsRequested(boolean requested) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
