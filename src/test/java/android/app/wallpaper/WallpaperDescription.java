package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this class, which Android 15 lacks; without
 * it WallpaperManager can't load under SDK 35. Tests only: an empty class is all the shadow needs.
 */
public final class WallpaperDescription {
}
