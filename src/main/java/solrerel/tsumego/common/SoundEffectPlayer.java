/*
 * Plays short sound effects through one shared SoundPool holding four preloaded clips keyed by
 * string tags. createInstance must run first, or getInstance returns null. The remaining methods
 * act on that one object until deleteInstance releases the pool and clears the static reference.
 * The volume is read from default shared preferences on creation and written back by setVolume.
 */
package solrerel.tsumego.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import java.util.HashMap;

import solrerel.tsumego.R;

/*
 * サウンドエフェクトを再生するクラス
 */
public class SoundEffectPlayer {
	//唯一のインスタンス
	private static SoundEffectPlayer instance = null;

	//ストリームIDのマップ
	private HashMap<String, Integer> streamMap;
	//サウンドプール
	private SoundPool sounds;
	//音量
	private float volume;
	//コンテキスト
	private Context context;

	//コンストラクタ
	private SoundEffectPlayer(Context context)
	{
		//コンテキスト
		this.context = context;
		//同時再生数
		int maxStreams = 4;
		//サウンドタイプ
		int streamType = AudioManager.STREAM_MUSIC;
		//音質
		int srcQuality = 0;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing "volume" preference falls back to full volume, 1.0.
		volume = sp.getFloat("volume", 1.0f);

		//サウンドプールの生成
		sounds = new SoundPool(maxStreams, streamType, srcQuality);

		//マップの生成
		streamMap = new HashMap<String, Integer>(maxStreams);

		//ファイルのロード
		streamMap.put("ButtonTap", sounds.load(context, R.raw.button_tap, 1) );
		// Each load returns the pool's sound ID for the clip, and play looks that ID up by tag, so
		// any tag not put here is silently ignored.
		streamMap.put("SetStone", sounds.load(context, R.raw.igo_utu3, 1) );
		streamMap.put("Success", sounds.load(context, R.raw.success01, 1) );
		streamMap.put("Failed", sounds.load(context, R.raw.failed01, 1) );
	}

	//インスタンスを生成する
	public static void createInstance(Context context)
	{
		//唯一のインスタンスが存在していなかったら生成する
		if( instance == null )
		{
			// Only the first call's context is kept; later calls do nothing until deleteInstance
			// clears the reference.
			instance = new SoundEffectPlayer(context);
		}
	}

	//インスタンスを取得する
	public static SoundEffectPlayer getInstance()
	{
		return instance;
	}

	//インスタンスを削除する
	public void deleteInstance()
	{
		//唯一のインスタンスが存在していたら削除する
		if( instance != null )
		{
			//リリース
			release();

			//NULLを入れる
			instance = null;
		}
	}

	//再開
	public void resume()
	{
		if(sounds != null) sounds.autoResume();
	}

	//一時停止
	public void pause()
	{
		// autoPause pauses every active stream, and autoResume restarts only the streams it
		// paused.
		if(sounds != null) sounds.autoPause();
	}

	//リリース
	private void release()
	{
		sounds.release();
		streamMap.clear();
	}

	//サウンドエフェクトを再生する
	public void play(String soundTag)
	{
		if(streamMap.containsKey(soundTag))
		{
			// Plays once (loop 0) at normal rate 1.0 with priority 1, with the same volume on left
			// and right.
			sounds.play( streamMap.get( soundTag ), volume, volume, 1, 0, 1.0f );
		}
	}
	
	//現在の音量を取得する
	public float currentVolume()
	{
		return volume;
	}
	
	//音量をセットする
	public void setVolume(float volume)
	{
		this.volume = volume;
		
		//プリファレンスに保存する
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the value is saved before this returns.
		sp.edit().putFloat("volume", volume).commit();
	}
}
