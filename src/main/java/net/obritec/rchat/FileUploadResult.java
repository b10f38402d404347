/*
 * Plain holder for an upload outcome: success flag, status code and response data.
 */
package net.obritec.rchat;

public class FileUploadResult {
	public boolean isSuccess;
	public int statusCode;
	public String data;
}
