// Stand-in for the maker's 3D-display library: a wallpaper service whose engines
// switch the display's stereo (side-by-side) view, kept here on the service.
package jp.co.welrirel.android.stereo3dlcd;

import android.content.Context;
import android.service.wallpaper.WallpaperService;

public abstract class StereoWallpaperService extends WallpaperService {
    private boolean mStereoView;

    public class Engine extends WallpaperService.Engine {
        public Engine(Context context) {
        }

        public boolean isStereoMode() {
            return mStereoView;
        }

        public void setStereoView(boolean stereo) {
            mStereoView = stereo;
        }
    }
}
