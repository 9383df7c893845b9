/*
 * Declares one download operation, driven by a FileDownloadContext and failing with
 * FileDownloadException.
 */
package ca.raldaro.renririx.adapter;

import ca.raldaro.renririx.FileDownloadContext;
import ca.raldaro.renririx.FileDownloadException;

public interface FileDownloadAdapter {
	
	public void downloadFile(FileDownloadContext inContext) throws FileDownloadException;

}
