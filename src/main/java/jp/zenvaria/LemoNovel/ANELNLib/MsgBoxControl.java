/*
 * Shows a native alert dialog built from AIR arguments (title, message, cancelable flag, button
 * labels) and reports the user's choice asynchronously. call replaces any current dialog, shows
 * the new one and returns true, or returns false when the input is unusable. This object then
 * serves as click listener and sends ANEEV_MSGBOX_END with the chosen index or ANEEV_MSGBOX_NG for
 * an unmatched click. An inner cancel listener sends ANEEV_MSGBOX_CANCEL with -1. The fields
 * describe only the current dialog and are cleared once it reports.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class MsgBoxControl implements FREFunction,DialogInterface.OnClickListener {
	private final static int TYPE_UNKNOWN = -1;
	private final static int TYPE_DIALOG_NORMAL = 0;
	private final static int TYPE_DIALOG_LIST = 1;
	private final static String EVCODE_MSGBOX_END = "ANEEV_MSGBOX_END";
	private final static String EVCODE_MSGBOX_CANCEL = "ANEEV_MSGBOX_CANCEL";
	private final static String EVCODE_MSGBOX_NG = "ANEEV_MSGBOX_NG";
	/**
	 * Context of the dialog on screen, which the callbacks use to send events; it is set only
	 * after show succeeds.
	 */
	private FREContext m_context;
	private AlertDialog m_alertDlg;
	/**
	 * Tells onClick how to read its second argument: as a standard button code or as a list
	 * position.
	 */
	private int m_type;

	@Override
	public FREObject call(FREContext aContext, FREObject[] aArgv) {
		FREObject retVal = null;

		if( aArgv.length < 3 ) {
			aContext.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] メッセージボックス制御のパラメータ数("+Integer.toString(aArgv.length)+")が不正のため処理を中止しました。");
			try {
				retVal = FREObject.newObject(false);
			} catch (Exception e) {
			}
			return retVal;
		}
		try {
			String title = aArgv[0].getAsString();
			String msg = aArgv[1].getAsString();
			boolean isCanCancel = aArgv[2].getAsBool();
			FREArray btnList = (FREArray) aArgv[3];
			// Only one dialog is live at a time, so a new call cancels the previous one first.
			if(null != m_alertDlg){
				m_alertDlg.cancel();
				m_alertDlg = null;
			}
			m_type = TYPE_UNKNOWN;
			// With no buttons a click cannot close the dialog, so it is forced cancelable; with no
			// title and no message as well, there is nothing to show and false is returned.
			if(null == btnList || btnList.getLength() == 0){
				if( "".equals(title) && "".equals(msg) ){
					try {
						retVal = FREObject.newObject(false);
					} catch (Exception e) {
					}
					return retVal;
				} else {
					isCanCancel = true;
				}
			}
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(aContext.getActivity());
			dlgBuilder.setCancelable(isCanCancel);
			if( !"".equals(title) ){
				dlgBuilder.setTitle(title);
			}
			if( msg != null ){
				// Carriage returns become line feeds, so CR-delimited text from the caller still
				// breaks into lines.
				msg = msg.replaceAll("\r", "\n");
			}
			// An empty message or four or more labels switches to a list, since the alert offers
			// only three buttons; for example, five labels show five rows, and tapping the fourth
			// reports 3.
			if( "".equals(msg) || ( btnList != null && btnList.getLength() >= 4 ) ){
				int btnNum = (btnList == null) ? 0 : (int) btnList.getLength();
				CharSequence[] btnItem = new CharSequence[btnNum];
				// An empty message with no labels leaves nothing to read or click, so the request
				// is refused.
				if( btnNum <= 0 ){
					aContext.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] メッセージボックス制御のパラメータが不正(メッセージが空且つボタンなし)のため処理を中止しました。");
					try {
						retVal = FREObject.newObject(false);
					} catch (Exception e) {
					}
					return retVal;
				}
				for(int ii=0;ii<btnNum;ii++){
					FREObject freObj = btnList.getObjectAt(ii);
					btnItem[ii] = freObj.getAsString();
				}
				dlgBuilder.setItems(btnItem, this);
				m_type = TYPE_DIALOG_LIST;
			} else {
				dlgBuilder.setMessage(msg);
				// Labels fill the positive, neutral and negative buttons in that order, and
				// onClick maps those back to 0, 1 and 2.
				if(btnList != null){
					if( btnList.getLength() >= 1 ){
						dlgBuilder.setPositiveButton(btnList.getObjectAt(0).getAsString(), this);
					}
					if( btnList.getLength() >= 2 ){
						dlgBuilder.setNeutralButton(btnList.getObjectAt(1).getAsString(), this);
					}
					if( btnList.getLength() >= 3 ){
						dlgBuilder.setNegativeButton(btnList.getObjectAt(2).getAsString(), this);
					}
				}
				m_type = TYPE_DIALOG_NORMAL;
			}
			m_alertDlg = dlgBuilder.create();
			// A non-cancelable dialog closes only through a button, so it needs no cancel
			// listener.
			if(isCanCancel) {
				m_alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						// A dialog that a newer call replaced reports nothing and leaves the newer
						// dialog's state alone.
						if (dialog != m_alertDlg) {
							return;
						}
						m_context.dispatchStatusEventAsync(EVCODE_MSGBOX_CANCEL, "-1");
						m_context = null;
						m_alertDlg = null;
						m_type = TYPE_UNKNOWN;
						return;
					}
				});
			}
			m_alertDlg.show();
			m_context = aContext;
		} catch (Exception e) {
			String errMsg = e.toString();
			aContext.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] メッセージボックス制御で例外("+errMsg+")が発生したため処理を中止しました。");
			try {
				retVal = FREObject.newObject(false);
			} catch (Exception e2) {
			}
			return retVal;
		}
		try {
			retVal = FREObject.newObject(true);
		} catch (Exception e) {
		}
		return retVal;
	}


	@Override
	public void onClick(DialogInterface aDlg, int aBtnNo){
		// A click from a replaced dialog, or one with no dialog type recorded, keeps -1 and is
		// reported as ANEEV_MSGBOX_NG.
		int btnIdx = -1;
		switch(m_type){
		case TYPE_DIALOG_NORMAL:
			if(aDlg == m_alertDlg){
				switch(aBtnNo){
				case DialogInterface.BUTTON_NEGATIVE:
					btnIdx = 2;
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					btnIdx = 1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					btnIdx = 0;
					break;
				}
			}
			break;
		case TYPE_DIALOG_LIST:
			if(aDlg == m_alertDlg){
				btnIdx = aBtnNo;
			}
			break;
		default:
			btnIdx = -1;
			break;
		}
		if(btnIdx < 0){
			m_context.dispatchStatusEventAsync(EVCODE_MSGBOX_NG, "[ANE] メッセージボックスで不明なボタンインデックス["+Integer.toString(btnIdx)+"が返されました。");
		} else {
			m_context.dispatchStatusEventAsync(EVCODE_MSGBOX_END, Integer.toString(btnIdx));
		}
		// Clearing the state after every click makes any later callback from this dialog count as
		// unmatched.
		m_context = null;
		m_alertDlg = null;
		m_type = TYPE_UNKNOWN;
		return;
	}
}
