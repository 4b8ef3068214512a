package jp.zenvaria.LemoNovel.ANELNLib;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
