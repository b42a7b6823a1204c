// Stand-in for the maker's 3D-display library: the display's 3D depth setting,
// read from the system property stereo3dlcd.depth (1.0 unless set).
package jp.co.welrirel.android.stereo3dlcd;

public class Parallax {
    public float get3dDepthSettingsFl() {
        return Float.parseFloat(System.getProperty("stereo3dlcd.depth", "1.0"));
    }
}
