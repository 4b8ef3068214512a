package jp.zenvaria.LemoNovel.ANELNLib;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles one ActionScript call: args[0] chooses time start, pattern start or stop. Each start
 * first cancels the earlier vibration and its timer. Returns a boolean FREObject, or null if it
 * cannot be created.
 */
public class VibeControl implements FREFunction {
	
	// 処理種別定義
	private static final int PROCTYPE_UNKNOWN = -1;			// 不明
	private static final int PROCTYPE_START_TIME = 0;		// 振動開始(時間指定)
	private static final int PROCTYPE_START_PATTERN = 1;	// 振動開始(パターン指定)
	private static final int PROCTYPE_STOP = 2;				// 振動停止
	
	// AS側通知イベントコード定義
	private static final String EVCODE_VIBE_END = "ANEEV_VIBE_END";	///< バイブ終了
	
	/// バイブ終了時用タイマオブジェクト
	private Timer m_survTimer = null;
	
	/// コンテキスト
	private volatile FREContext m_context = null;
	
	// 機能：実行
	// 書式：public FREObject call(FREContext context, FREObject[] args)
	// 引数：[args] Flash言語 ActionScript側の引数リスト
	//         args[0](number) : 処理種別
	//         args[1](number) : 振動時間(ミリ秒) or 振動指定パターン
	//         args[2](number) : 繰り返し部分Index(パターン指定時のみ)
	// 戻値：処理結果(boolean)
	// 備考：なし
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// 引数の確認
		if (args.length < 1) {
			String msg = "[ANE] バイブレーション制御のパラメータ数("
					+ Integer.toString(args.length)
					+ ")が不正のため処理を中止しました。";
			context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", msg);
			try {
				return FREObject.newObject(false);
			} catch (Exception ex1) {
			}
			// エラー
			return null;
		}

		// 振動開始
		Activity atv = context.getActivity();
		Vibrator vibe = (Vibrator)atv.getSystemService(Context.VIBRATOR_SERVICE);
		try {
			// 処理種別を取得
			int procType = args[0].getAsInt();
			switch (procType) {
			case PROCTYPE_START_TIME:	// 振動開始(時間指定)
				if (args.length < 2) {
					String msg = "[ANE] 振動開始(時間指定)のパラメータ数("
							+ Integer.toString(args.length)
							+ ")が不正のため処理を中止しました。";
					context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", msg);
					try {
						return FREObject.newObject(false);
					} catch (Exception ex1) {
					}
					// エラー
					return null;
				}
				// 指定されていたらバイブレーションを停止する
				CancelVibe(context);
				
				// 振動開始
				long vibeTime = args[1].getAsInt();
				// A zero or negative time is rejected after CancelVibe has already run, so any
				// earlier vibration stays stopped.
				if (vibeTime <= 0) {
					String msg = "[ANE] 振動開始(時間指定)の指定時間("
							+ Long.toString(vibeTime)
							+ ")が不正のため処理を中止しました。";
					context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", msg);
					try {
						return FREObject.newObject(false);
					} catch (Exception ex1) {
					}
					// エラー
					return null;
				}
				vibe.vibrate(vibeTime);
				// Set after CancelVibe (called above), which clears m_context, and before the
				// timer is started, because the timer task reads m_context when it fires.
				m_context = context;
				
		        // バイブレーション終了用のタイマを開始
				StartSurvTimer(vibeTime);
				break;
				
			case PROCTYPE_START_PATTERN:	// 振動開始(パターン指定)
				if (args.length < 2) {
					String msg = "[ANE] 振動開始(パターン指定)のパラメータ数("
							+ Integer.toString(args.length)
							+ ")が不正のため処理を中止しました。";
					context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", msg);
					try {
						return FREObject.newObject(false);
					} catch (Exception ex2) {
					}
					// エラー
					return null;
				}
				// 指定されていたらバイブレーションを停止する
				CancelVibe(context);
				
		        // 指定パターンを作成
				FREArray patternArray = (FREArray)args[1];	// 指定パターンのFlash言語Array
				int spNum = (int)patternArray.getLength();	// 指定パターン数
				long[] setPtn = new long[spNum];		// パターン
				// The total is the sum of all entries, off and on alike, e.g. pattern {0, 200,
				// 100, 300} gives 600 ms before the end event.
				long vTime = 0;  // バイブレーション総時間
				for (int ii = 0; ii < spNum; ++ii) {
					setPtn[ii] = patternArray.getObjectAt(ii).getAsInt();
					vTime += setPtn[ii];
				}

				// 繰り返し部分Indexを設定
				int repeat = -1;	// 繰り返し部分Index(-1を設定すると繰り返しなし)
				if (args.length >= 3) {	// パターン指定時のみ
					repeat = args[2].getAsInt();
					// Values below -1 are treated as no repeat.
					if (repeat < -1) {
						repeat = -1;
						// 特に問題はないのでログは出さない
					}
				}
				
				// バイブレーション開始
				vibe.vibrate(setPtn, repeat);
				m_context = context;
				// With repeat >= 0 the pattern loops until it is stopped, so no end timer is
				// started and no end event is sent.
				if (repeat == -1) {
					// バイブレーション終了用のタイマを開始
					StartSurvTimer(vTime);
				}
				break;
				
			case PROCTYPE_STOP:	// 振動停止
				CancelVibe(context);
				try {
					return FREObject.newObject(true);
				} catch (Exception ex1) {
				}
				// 成功として終了
				return null;
				
			default:
				String msg = "[ANE] バイブレーション制御で処理種別("
						+ Integer.toString(procType)
						+ ")が不正のため処理を中止しました。";
				context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", msg);
				try {
					return FREObject.newObject(false);
				} catch (Exception ex1) {
				}
				// エラー
				return null;
			}
		} catch (Exception ex) {
			String msg = "[ANE] バイブレーション制御で例外("
						+ ex.toString()
						+ ")が発生したため処理を中止しました。";
				context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", msg);
				try {
					return FREObject.newObject(false);
				} catch (Exception ex1) {
				}
				// エラー
				return null;
		}

		// 成功として処理を終了
		try {
			return FREObject.newObject(true);
		} catch (Exception ex1) {
		}
		return null;
	}

	// 機能：終了用タイマ処理
	// 書式：public void StartSurvTimer( long time )
	// 引数：[time] 時間(ミリ秒)
	// 戻値：なし
	// 備考：なし
	public void StartSurvTimer( long time )
	{
        // タイマが設定されていたら停止した上で削除
        if( m_survTimer != null )
        {
        	// A Timer cannot be rescheduled after cancel, so a fresh Timer is made for each start;
        	// cancelling here keeps an earlier end event from firing in the middle of a new
        	// vibration.
        	m_survTimer.cancel();
            m_survTimer = null;
        }

        // 指定時間後に終了処理が実行されるようタイマを設定
        m_survTimer = new Timer( true );

        TimerTask timerTask = new TimerTask() {
  		  @Override
  		  public void run() {
  			// Read once: a stop on the UI thread may clear m_context meanwhile.
  			FREContext context = m_context;
  			if (context == null) {
  				return;
  			}
  			context.dispatchStatusEventAsync(EVCODE_VIBE_END, "");
  			CancelVibe(context);
  		  }
  		};

  		// Fires once after the delay on a daemon thread; it sends ANEEV_VIBE_END and then stops
  		// the vibration and clears m_context.
  		m_survTimer.schedule(timerTask, time);
	}
	
	// 機能：バイブレーションキャンセル
	// 書式：public void CancelVibe( FREContext context )
	// 引数：[context] コンテキスト
	// 戻値：なし
	// 備考：なし
	public void CancelVibe( FREContext context ) {
		// タイマが動いていたら停止
		if( m_survTimer != null )
		{
        	m_survTimer.cancel();
            m_survTimer = null;
		}
		// 念のため振動も停止
		if( context != null ) {
			Activity atv = context.getActivity();
			Vibrator vibe = (Vibrator)atv.getSystemService(Context.VIBRATOR_SERVICE);
			vibe.cancel();
		}
		// Clearing m_context means a later timer cannot dispatch through a context that was
		// released by a stop or restart.
		m_context = null;
	}
}
