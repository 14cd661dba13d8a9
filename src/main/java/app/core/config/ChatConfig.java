package app.core.config;

import android.os.Environment;

import com.garrivik.yantuyun.Globals;

/**
 * Server and folders of the newer screens.
 */
public class ChatConfig {

	/** Host and port of the app server (UserService, CompanyService, SaleService). */
	public static final String serverHost = "service.app.example:8080";

	/** Where chat files are downloaded to. */
	public static final String DOWNLOAD_DIR = Globals.FILE_SAVEPATH;

	/** Where the desktop's app packages are downloaded to. */
	public static final String apkDir = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/yantuyun/Apk/";
}
