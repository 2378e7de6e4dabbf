package com.pelvinor.sdk.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is wrapper over the default HttpUrlConnection
 * Java class for a multipart/form-data POST
 *
 */
public class CustomHttpMultipartConnection {

    private static final String LINE_FEED = "\r\n";
    private String boundary = null;
    private HttpURLConnection httpURLConnection = null;
    private OutputStream outputStream = null;

    /**
     * Opens a POST connection for the url. Parts are written by addFilePart and addFormField in
     * the order they are called; establish() closes the body and sends it.
     */
    public CustomHttpMultipartConnection(String url) throws IOException {
        this.boundary = "----CyPhyBoundary" + System.currentTimeMillis();
        //Opening a connection
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setConnectTimeout(10000);
        httpURLConnection.setReadTimeout(10000);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        this.httpURLConnection = httpURLConnection;
    }

    /**
     * Writes one file part per entry: the key is the part name, the file's name its filename.
     */
    public void addFilePart(HashMap<String, File> files) throws IOException {
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            write("--" + boundary + LINE_FEED
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_FEED
                    + "Content-Type: application/octet-stream" + LINE_FEED
                    + LINE_FEED);
            FileInputStream input = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            input.close();
            write(LINE_FEED);
        }
    }

    /**
     * Writes one text part per entry, UTF-8.
     */
    public void addFormField(HashMap<String, String> fields) throws IOException {
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            write("--" + boundary + LINE_FEED
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_FEED
                    + "Content-Type: text/plain; charset=utf-8" + LINE_FEED
                    + LINE_FEED
                    + entry.getValue() + LINE_FEED);
        }
    }

    /**
     * Closes the multipart body and sends the request.
     */
    public void establish() throws IOException {
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.flush();
        outputStream.close();
        httpURLConnection.connect();
    }

    private void write(String text) throws IOException {
        if (outputStream == null)
            outputStream = httpURLConnection.getOutputStream();
        outputStream.write(text.getBytes(Charset.forName("UTF-8")));
    }

    public int getResponseCode() throws IOException {
        return httpURLConnection.getResponseCode();
    }

    /**
     * Reads the body only for status 200; any other status returns "". Lines are joined with no
     * separator, so line breaks in the body are lost.
     */
    public String getResponse() throws IOException {
        String response = "";
        if (httpURLConnection.getResponseCode() == 200) {
            BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            String line;
            while((line=br.readLine()) != null ) {
                response+=line;
            }
            br.close();
        }
        return response;
    }

    /**
     * Disconnects the underlying connection; this wrapper cannot be reused afterwards.
     */
    public void release() {
        httpURLConnection.disconnect();
    }

}
