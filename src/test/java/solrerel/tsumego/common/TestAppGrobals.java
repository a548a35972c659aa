package solrerel.tsumego.common;

import java.lang.reflect.Field;
import java.util.Timer;

/**
 * Robolectric starts this in place of AppGrobals (Test + the application's name). Each test is a
 * fresh process of the app, but the tests share one JVM: the singletons an earlier test made
 * (holding its context, files and timer) are dropped before the app starts.
 */
public class TestAppGrobals extends AppGrobals
{
	@Override
	public void onCreate()
	{
		try
		{
			Timer banners = (Timer) take(BannerManager.class, "postTimer", BannerManager.getInstance());
			if (banners != null) banners.cancel();
			for (Class<?> c : new Class<?>[] {BannerManager.class, SoundEffectPlayer.class, LoginBonusManager.class,
					StatusManager.class, ActivityTransitionExtra.class})
				take(c, "instance", null);
			take(MySQLiteDao.MySQLiteOpenHelper.class, "sSingleton", null);
			take(MySQLiteDao.class, "myDB", null);
			take(MySQLiteDao.class, "mContext", null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}

	/** Returns the field's value and sets it to null (static fields: the object is null). */
	private static Object take(Class<?> c, String name, Object of) throws ReflectiveOperationException
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		Object value = f.get(of);
		f.set(of, null);
		return value;
	}
}
