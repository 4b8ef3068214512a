/*
 * Resolves a named external-storage location for the AIR side and returns it as a string, or null.
 * The first argument picks the location: the app's external files directory, the storage root, the
 * package's expansion-file folder under that root, or a main or patch .obb file path, which also
 * needs a version string as second argument. Bad arguments, unmounted storage and exceptions are
 * logged as ANEEV_LOG_ERROR status events and give null.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.os.Environment;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;

public class GetPath implements FREFunction {
	
	private final static String PATHNAME_EXTFILE_DIR = "ExternalFileDir";
	private final static String PATHNAME_EXTSTORAGE_DIR = "ExternalStorageDir";
	private final static String PATHNAME_APK_EXPFILE_DIR = "ApkExpFileDir";
	private final static String PATHNAME_APK_EXPFILE_MAIN = "ApkExpFile_Main";
	private final static String PATHNAME_APK_EXPFILE_PATCH = "ApkExpFile_Patch";
	private final static String APK_EXPFILE_DIR = "/Android/obb/";

	@Override
	public FREObject call(FREContext aContext, FREObject[] aArgv) {
		FREObject retObj = null;
		
		// Without the name argument there is nothing to resolve, so the call ends here with null.
		if( aArgv.length < 1 ) {
			aContext.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] パス取得のパラメータ数("+Integer.toString(aArgv.length)+")が不正のためnullを返しました。");
			return retObj;
		}
		try {
			String pathName = aArgv[0].getAsString();
			String path;
			File dirInfo;
			
			// Read-only mounting is accepted too, since this code only builds paths and writes
			// nothing.
			String mediaSts = Environment.getExternalStorageState();
			if(!mediaSts.equals(Environment.MEDIA_MOUNTED) && !mediaSts.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
				aContext.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] SDカードが利用可能な状態でマウントされていない("+mediaSts+")ため、パス取得に失敗しました。");
				return retObj;
			}
			
			if(pathName.equals(PATHNAME_EXTFILE_DIR)){
				// If getExternalFilesDir returns null, toString throws and the outer catch reports
				// it.
				path = aContext.getActivity().getExternalFilesDir(null).toString();
				try {
					// A failed conversion is ignored and leaves retObj null.
					retObj = FREObject.newObject(path);
				} catch (Exception e) {
				}
			} else {
				dirInfo = Environment.getExternalStorageDirectory();
				if(pathName.equals(PATHNAME_EXTSTORAGE_DIR)){
					try {
						retObj = FREObject.newObject(dirInfo.toString());
					} catch (Exception e) {
					}
				} else {
					String pkgName = aContext.getActivity().getPackageName(); 
					// For example, a storage root /sd and package a.b give /sd/Android/obb/a.b.
					path = dirInfo.toString()+APK_EXPFILE_DIR+pkgName;
					if(pathName.equals(PATHNAME_APK_EXPFILE_DIR)){
						try {
							retObj = FREObject.newObject(path);
						} catch (Exception e) {
						}
					}else{
						// Main, patch and unrecognised names all reach this point, so an unknown
						// name with one argument gets this count error rather than the
						// unknown-name error below.
						if( aArgv.length < 2 ) {
							aContext.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] Expansion Fileパス取得のパラメータ数("+Integer.toString(aArgv.length)+")が不正のためnullを返しました。");
							return retObj;
						}
						String apkVerStr = aArgv[1].getAsString();
						if(pathName.equals(PATHNAME_APK_EXPFILE_MAIN)){
							try {
								// With version 5 this yields /sd/Android/obb/a.b/main.5.a.b.obb;
								// the patch path differs only in its prefix.
								retObj = FREObject.newObject(path+File.separator+"main."+apkVerStr+"."+pkgName+".obb");
							} catch (Exception e) {
							}
						}else if(pathName.equals(PATHNAME_APK_EXPFILE_PATCH)){
							try {
								retObj = FREObject.newObject(path+File.separator+"patch."+apkVerStr+"."+pkgName+".obb");
							} catch (Exception e) {
							}
						}else{
							aContext.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] パス取得で処理対象外の指定("+pathName+")だったためnullを返しました。");
							return retObj;
						}
					}
				}
			}
		} catch (Exception e) {
			String errMsg = e.toString();
			aContext.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] パス取得で例外("+errMsg+")が発生したためnullを返しました。");
			return retObj;
		}
		return retObj;
	}

}
