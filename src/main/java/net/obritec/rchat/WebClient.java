/*
 * Wraps HttpURLConnection for the app's transfers. post and uploadFile send a stream as a POST
 * body and keep the answer text only on status 200, while downloadFile streams a GET answer into a
 * file; all of them move bytes through copy.
 */
package net.obritec.rchat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP transfers: posting a request body and reading the answer, uploading a file and
 * downloading one to a path.
 */
public class WebClient {

    public static FileUploadResult post(String url, String contentType, InputStream body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // The whole body is written and closed before getResponseCode, which then waits for the
        // answer to the finished request. The body stream is closed here too, so callers hand it
        // over for good.
        OutputStream out = connection.getOutputStream();
        copy(body, out);
        out.close();
        body.close();

        FileUploadResult result = new FileUploadResult();
        result.statusCode = connection.getResponseCode();
        result.isSuccess = result.statusCode == HttpURLConnection.HTTP_OK;
        // For any other status, data stays null and the answer body is not read, so callers must
        // check isSuccess first.
        if (result.isSuccess) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            copy(connection.getInputStream(), answer);
            result.data = answer.toString("UTF-8");
        }
        connection.disconnect();
        return result;
    }

    public static FileUploadResult uploadFile(String url, InputStream stream) throws IOException {
        return post(url, "application/octet-stream", stream);
    }

    /**
     * Returns whether the whole file arrived; on any failure no file is left behind.
     */
    public static boolean downloadFile(String url, int timeout, String filePath) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // A non-200 status returns before the file is opened, so no file is created in that
            // case.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            OutputStream out = new FileOutputStream(filePath);
            copy(connection.getInputStream(), out);
            out.close();
            return true;
        } catch (IOException ex) {
            AppLogger.log(ex);
            new File(filePath).delete();
            return false;
        }
    }

    /**
     * Copies in 8 KB chunks until read reports the end of the stream; neither stream is closed
     * here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
