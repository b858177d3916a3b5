package com.selnenix.cartunes.host;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnenix.cartunes.CarTunesApp;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The app as tests and the start command run it: CarTunesApp with the host's stand-ins installed
 * before its own setup binds or queries them.
 */
public class TestCarTunesApp extends CarTunesApp
{
	@Override
	public void onCreate()
	{
		newProcess();
		BillingStandIn.install(this);
		MediaStoreStandIn.install();
		// Further stand-ins of the host are installed here, before super.onCreate().
		super.onCreate();
	}

	/**
	 * Robolectric makes a new app for each test in the same JVM; the app's process-wide singletons
	 * (and the last engine's progress thread) are let go here, as a new process starts without them.
	 */
	static void newProcess()
	{
		try
		{
			Reference<?> last = (Reference<?>) get("engine.MediaPlaybackEngine", "INSTANCE");
			if (last != null && last.get() != null)
			{
				((ExecutorService) field("engine.MediaPlaybackEngine", "scheduler").get(last.get())).shutdownNow();
			}
			set("engine.MediaPlaybackEngine", "INSTANCE", null);
			((List<?>) get("engine.MediaPlaybackEventManager", "LISTENERS")).clear();
			set("themes.ThemeManager", "sInstance", null);
			set("albumart.AlbumArtLookupManager", "instance", null);
			set("albumart.AlbumArtManager", "instance", null);
			set("albumart.AlbumArtManager", "isInitialized", false);
			set("albumart.AlbumArtDatabaseManager", "instance", null);
			set("data.CustomMediaDatabase", "instance", null);
			set("plugins.LastFmPlugin", "sNowPlayingTrackId", -1L);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		if (ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().destroy();
		}
	}

	private static Field field(String className, String name) throws ReflectiveOperationException
	{
		Field field = Class.forName("com.selnenix.cartunes." + className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(String className, String name) throws ReflectiveOperationException
	{
		return field(className, name).get(null);
	}

	private static void set(String className, String name, Object value) throws ReflectiveOperationException
	{
		field(className, name).set(null, value);
	}
}
