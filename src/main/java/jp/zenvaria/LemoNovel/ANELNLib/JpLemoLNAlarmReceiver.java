/*
 * Handles the downloader's alarm broadcast by restarting the expansion-file download service when
 * the downloader library decides it is still needed.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class JpLemoLNAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		try{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(aContext, aIntent, JpLemoLNDownloaderService.class);
		} catch ( Exception e ){
			// The static context on DownAPKExpansionFile may be null, and then the failure is
			// dropped silently.
			if(null != DownAPKExpansionFile.m_context){
				DownAPKExpansionFile.m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] JpLemoLNAlarmReceiverで例外("+e.toString()+")が発生しました。");
			}
		}
		return;
	}

}
