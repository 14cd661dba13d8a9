/*
 * Uploads one local file to a remote FTP directory: opens an Ftp connection, uploads under
 * remoteFileName, then closes it. An IOException is logged and gives a null result instead.
 */
package com.garrivik.ftp;

import com.garrivik.utils.LogUtils;

import java.io.File;
import java.io.IOException;

public class FtpService {
	private static final String TAG = FtpService.class.getSimpleName();
	
	public static FtpResult uploadFTP(String filePath, String remotePath, String remoteFileName) {
		LogUtils.d(TAG,"upload to:"+remotePath+"/"+remoteFileName);
		FtpResult ftpResult = null;
		try {
			Ftp ftp = new Ftp("Globals.FTP_URL", "photos",
					"<FTP_PASSWORD>");
			File localFile = new File(filePath);
			ftp.openConnect();
			ftpResult = ftp.uploading(localFile, remotePath,remoteFileName);
			ftp.closeConnect();
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.e(TAG, "uploadFTP"+e.toString());
		} 
		return ftpResult;
	}
}
