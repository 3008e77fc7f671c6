/*
 * A wallpaper service whose onCreateEngine builds a WallpaperEngine around a new SceneRenderer and
 * keeps the latest engine in a field. On every visibility change the engine writes whether it is a
 * preview into the static previewActive. When it becomes visible, it sets allowIncMod in the
 * sh_prefs file. If that mode's modified flag is set, it clears the flag and sets needsReset on
 * the renderer.
 */
package com.beltavio.christmassparks;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;

public class Service extends c.a.v.a_2  {
	public WallpaperEngine engine;
	public static boolean previewActive = true;

	@Override
	public WallpaperService.Engine onCreateEngine() {
        engine = new WallpaperEngine(getBaseContext(), new SceneRenderer(this));
		return engine;
	}

	public class WallpaperEngine extends a_3 {
		private SceneRenderer renderer;
		private SharedPreferences prefs;

		public WallpaperEngine(Context context, SceneRenderer sceneRenderer) {
			super(context, sceneRenderer, c.a.t.a_2.a_3.MULTISAMPLING);
			renderer = sceneRenderer;
			prefs = Service.this.getSharedPreferences(Service.this.getResources().getString(R.string.sh_prefs), Settings.MODE_PRIVATE);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			previewActive = isPreview();
			
			if (visible){
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(Service.this.getString(R.string.allowIncMod), true);
				edit.commit();

				String pref;
				// Preview and normal engines each use their own flag, so clearing one leaves the
				// other's pending change for that engine.
				if (prefs.getBoolean("settingsModifiedPrv", false) && isPreview()){
					pref = "settingsModifiedPrv";
				}else if(prefs.getBoolean("settingsModified", false) && !isPreview()){
					pref = "settingsModified";
				}else{	return;	}

				edit.putBoolean(pref, false);
				edit.commit();
				renderer.needsReset = true;
			}
		}
	}
}
