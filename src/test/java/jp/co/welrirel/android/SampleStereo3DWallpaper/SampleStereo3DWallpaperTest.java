/*
 * Tests the stereo wallpaper's animation by driving its engine by hand and reading the pixels it
 * draws. start builds the service and engine, swaps the holder's surface for one that draws into a
 * 600x300 bitmap and counts each locked canvas, then runs the surface and visibility callbacks.
 * idle moves the paused main looper's clock on so timed frames run, and at reads back the last
 * frame drawn. The depth is passed through a system property that the Parallax stub reads, and
 * broadcast sends the intent that switches between 2D and 3D.
 */
package jp.co.welrirel.android.SampleStereo3DWallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import com.android.internal.view.BaseSurfaceHolder;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

// Plays the host: starts the service and its engine as Android's wallpaper picker does, and gives the
// engine a surface over a bitmap, which Robolectric does not.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampleStereo3DWallpaperTest {
    /**
     * Read by the Parallax stub, which gives 1.0 when it is unset; tests that need another depth
     * set it before the engine reads it.
     */
    private static final String DEPTH = "stereo3dlcd.depth";
    /**
     * Expected colours: the sprite, the 2D background and the 3D background.
     */
    private static final int SPRITE = Color.rgb(164, 198, 57);
    private static final int BACK = Color.rgb(30, 60, 140);
    private static final int BACK3D = Color.rgb(120, 30, 110);

    private SampleStereo3DWallpaper service;
    private SampleStereo3DWallpaper.StereoEngine engine;
    private BaseSurfaceHolder holder;
    /**
     * Pixels persist between frames, so each check reads whatever the latest frame left.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
    /**
     * Counts lockCanvas calls, one per frame begun; tests compare differences, since start itself
     * may draw.
     */
    private int frames;

    @After
    public void clearDepth() {
        // System properties are JVM-wide, so a depth set in one test would otherwise leak into the
        // next.
        System.clearProperty(DEPTH);
    }

    private void start(boolean stereo) {
        service = Robolectric.setupService(SampleStereo3DWallpaper.class);
        engine = (SampleStereo3DWallpaper.StereoEngine) service.onCreateEngine();
        // Set before the surface callbacks so the first frame is already drawn in the chosen mode;
        // the stub keeps the flag on the service.
        engine.setStereoView(stereo);
        holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        // unlockCanvasAndPost does nothing because the tests read the bitmap directly.
        holder.mSurface = new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                frames++;
                return new Canvas(bitmap);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };
        // No host attaches the engine here, so the private framework flag the host would set is
        // set directly.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
        // Same order as the host uses: create, surface created, size, then visible.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 600, 300);
        engine.onVisibilityChanged(true);
    }

    private void idle(long millis) {
        // Runs every message that falls due within the span, so delayed frame posts run as if that
        // time had passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int at(int x, int y) {
        return bitmap.getPixel(x, y);
    }

    // d, written in black on the half-width copy that starts at left.
    private boolean depthWrittenOn(int left) {
        // Scans a 52x104 box; black text has red below 64, unlike the sprite (164) and the 3D
        // background (120), but the 2D background (red 30) would also match, so this works only on
        // 3D frames.
        for (int x = left; x < left + 52; x++) {
            for (int y = 188; y < 292; y++) {
                if (Color.red(at(x, y)) < 64) {
                    return true;
                }
            }
        }
        return false;
    }

    private void broadcast(Integer type) {
        Intent intent = new Intent("jp.co.welrirel.android.wallpaper3d.ACTION_CHANGE_PARAM3D");
        if (type != null) {
            intent.putExtra("Extra_3D_WallPaper_SettingType", type);
        }
        service.getApplicationContext().sendBroadcast(intent);
        // Delivery is queued on the main looper; idling here makes the mode change visible before
        // the method returns.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void draws2DFrameEvery100msAndMovesSprite10px() {
        start(false);
        // The last frame drew the sprite centred at (10, 10).
        assertEquals(SPRITE, at(61, 61));
        // With the centre at 10, the sprite reaches 61, so it spans from the centre minus 52 to
        // the centre plus 51.
        assertEquals(BACK, at(62, 62));
        assertEquals(BACK, at(599, 299));
        idle(100);
        assertEquals(SPRITE, at(71, 71));
        assertEquals(BACK, at(72, 72));
        int drawn = frames;
        idle(1000);
        // 1000 ms gives exactly ten frames, one every 100 ms.
        assertEquals(drawn + 10, frames);
    }

    @Test
    public void spriteTurnsBackAtTheSurfaceEdges() {
        start(false);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 100, 100);
        // Centres 20 .. 110, then back: 100, 90.
        idle(1100);
        // A top-left edge at 38 means centre 90 (90 - 52).
        assertEquals(BACK, at(37, 37));
        assertEquals(SPRITE, at(38, 38));
        // On to -10 and back: 0, 10.
        idle(1200);
        assertEquals(SPRITE, at(61, 61));
        assertEquals(BACK, at(62, 62));
    }

    @Test
    public void draws3DFrameWithRightCopyShiftedByScaledDepth() {
        System.setProperty(DEPTH, "0.5");
        start(true);
        // Frame 25: sprite centred at (240, 240), d = 25 / 5 * (2 - 0.5) = 7.
        idle(2300);
        // The left copy is half width, so centre 240 becomes 120 and the sprite covers 94..145;
        // the right copy starts at 300 and is shifted by d = 7, so its edge is at 300 + 94 + 7 =
        // 401.
        assertEquals(BACK3D, at(93, 240));
        assertEquals(SPRITE, at(94, 240));
        assertEquals(BACK3D, at(146, 240));
        assertEquals(BACK3D, at(400, 240));
        assertEquals(SPRITE, at(401, 240));
        assertTrue(depthWrittenOn(94));
        assertTrue(depthWrittenOn(401));
        // Frame 70, on the way back: centred at (530, 50), d = (100 - 70) / 5 * 1.5 = 9.
        idle(4500);
        // Centre 530 halves to 265, giving a left edge at 239 and a right-copy edge at 300 + 239 +
        // 9 = 548.
        assertEquals(SPRITE, at(239, 50));
        assertEquals(BACK3D, at(547, 50));
        assertEquals(SPRITE, at(548, 50));
    }

    @Test
    public void broadcastSwitchesModeAndTellsTheDisplay() {
        start(false);
        broadcast(1);
        assertTrue(engine.isStereoMode());
        idle(100);
        assertEquals(BACK3D, at(599, 299));
        broadcast(2);
        assertFalse(engine.isStereoMode());
        idle(100);
        assertEquals(BACK, at(599, 299));
        broadcast(1);
        // An intent without the extra leaves the engine in 2D.
        broadcast(null);
        assertFalse(engine.isStereoMode());
    }

    @Test
    public void hiddenOrDestroyedSurfaceStopsFramesAndShowingRestartsThemWithDepthReadAgain() {
        start(true);
        engine.onVisibilityChanged(false);
        System.setProperty(DEPTH, "0.5");
        int drawn = frames;
        idle(1000);
        assertEquals(drawn, frames);
        engine.onVisibilityChanged(true);
        idle(2200);
        // 23 frames: one drawn at once on showing plus 22 at 100 ms steps; the edge at 401 matches
        // depth 0.5, whereas 1.0 would give d = 5 and an edge at 399.
        assertEquals(drawn + 23, frames);
        assertEquals(BACK3D, at(400, 240));
        assertEquals(SPRITE, at(401, 240));
        engine.onSurfaceDestroyed(holder);
        idle(1000);
        assertEquals(drawn + 23, frames);
    }

    @Test
    public void offsetsChangedKeepsOneFramePending() {
        start(false);
        int drawn = frames;
        engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
        engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
        idle(100);
        // Each call draws at once (2 frames) and the 100 ms adds only one more, so repeated calls
        // still leave just one timed frame queued.
        assertEquals(drawn + 3, frames);
    }

    @Test
    public void shrinkingSurfacePullsSpriteInside() {
        start(false);
        idle(2400);
        // The sprite at (260, 260) is pulled to (200, 150).
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 200, 150);
        // The resize redraws at once; centre (200, 150) puts the left edge at 148 and fills out to
        // the corner at (199, 149).
        assertEquals(BACK, at(147, 100));
        assertEquals(SPRITE, at(148, 100));
        assertEquals(SPRITE, at(199, 149));
    }

    @Test
    public void destroyedEngineDrawsNoMoreAndIgnoresBroadcasts() {
        start(false);
        engine.onDestroy();
        int drawn = frames;
        idle(1000);
        // Neither frames nor the mode may change after onDestroy, even when the intent arrives.
        broadcast(1);
        assertEquals(drawn, frames);
        assertFalse(engine.isStereoMode());
    }
}
