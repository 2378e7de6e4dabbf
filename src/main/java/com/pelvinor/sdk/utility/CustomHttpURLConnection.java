/*
 * Wraps a java.net.HttpURLConnection so callers can build a request, send a body, and then read
 * the reply as text or save it to a file. Each constructor opens the connection without connecting
 * it, with 10-second connect and read timeouts and caching off. The three-argument constructor
 * also appends form-encoded parameters to the URL. A caller then adds headers, optionally writes a
 * body through addParams or getOutputStream, calls establish or a response method, and finally
 * release. Headers must be set before the body is written or the response is read, because
 * HttpURLConnection rejects request changes once it is connected.
 */
package com.pelvinor.sdk.utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is wrapper over the default HttpUrlConnection
 * Java class
 *
 */
public class CustomHttpURLConnection {
    
    /**
     * Kept so addParams can re-apply the method before writing a String body.
     */
    private String method = null;
    private HttpURLConnection httpURLConnection = null;

    public CustomHttpURLConnection(String url, String method) throws NullPointerException, IOException {

        // Empty strings are rejected with a NullPointerException as well, not only null.
        if (url == null || url.length() <= 0)
            throw new NullPointerException("CustomHttpURLConnection -> Url is a null pointer / invalid ");
        if (method == null || method.length() <= 0)
            throw new NullPointerException("CustomHttpURLConnection -> Http Method is a null pointer / invalid ");

        try {
            this.method = method;
            URL requestUrl = new URL(url);
            //Opening a connection
            HttpURLConnection httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setUseCaches(false);
            // For GET, any request body is streamed in 1024-byte chunks instead of being buffered
            // to compute a Content-Length.
            if (method.equals("GET"))
                httpURLConnection.setChunkedStreamingMode(1024);
            this.httpURLConnection = httpURLConnection;
        } catch (IOException ex) {
            throw ex;
        }
    }

    public CustomHttpURLConnection(String url, String method, HashMap<String, String> param) throws NullPointerException, IOException {

        if (url == null || url.length() <= 0)
            throw new NullPointerException("CustomHttpURLConnection -> Url is a null pointer / invalid ");
        if (method == null || method.length() <= 0)
            throw new NullPointerException("CustomHttpURLConnection -> Http Method is a null pointer / invalid ");

        try {
            // Append the parameters as query string
            url += "?" + getPostDataString(param);

            this.method = method;
            URL requestUrl = new URL(url);


            //Opening a connection
            HttpURLConnection httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setUseCaches(false);
            this.httpURLConnection = httpURLConnection;
        } catch (IOException ex) {
            throw ex;
        }
    }

    /**
     * Writes the parameters to the request body, either as a raw String
     * or as form-encoded key/value pairs from a HashMap.
     */
    @SuppressWarnings("unchecked")
    public void addParams(Object params) throws IOException {
        // setDoOutput must come before getOutputStream. "charset" is sent as its own header, not
        // as part of Content-Type.
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestProperty("charset", "utf-8");
        if (params instanceof String) {
            httpURLConnection.setRequestMethod(method);
            // The String branch writes UTF-8 bytes and leaves the stream open. Any other
            // non-String argument is cast to HashMap, so a different type throws
            // ClassCastException.
            httpURLConnection.getOutputStream().write(((String) params).getBytes(Charset.forName("UTF-8")));
        } else {
            OutputStream os = httpURLConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // Example: {k=v} is written as "k=v". Closing the writer closes the connection's
            // output stream, so no further body can follow.
            writer.write(getPostDataString((HashMap<String, String>) params));
            writer.flush();
            writer.close();
            os.close();
        }
    }
    
    public void addRequestProperty(String header, String value) {
        httpURLConnection.setRequestProperty(header, value);
    }

    public OutputStream getOutputStream() {
        try {
            httpURLConnection.setDoOutput(true);
            return httpURLConnection.getOutputStream();
        } catch (IOException e) {
            // Returns null instead of throwing when the stream cannot be opened, so callers must
            // check for null.
            return null;
        }
    }

    public void establish() throws IOException {
        httpURLConnection.connect();
    }

    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // The first flag suppresses the separator before the first pair, so n entries produce n-1
        // '&'. URLEncoder turns spaces into '+' and escapes '&' and '=' inside keys and values. A
        // null key or value makes encode throw.
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    public int getResponseCode() throws IOException {
        return httpURLConnection.getResponseCode();
    }

    public String getResponse() throws IOException {
        String response = "";
        // Any status other than 200, including 201 or 204, returns an empty string without reading
        // the body. Lines are joined without their line breaks.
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

    public void downloadToFile(File file) throws Exception {
        // Parent folders are created only when the target does not exist yet. An existing file is
        // overwritten from the start by FileOutputStream.
        if (!file.exists())
            file.getParentFile().mkdirs();
        FileOutputStream fileOutputStream;
        int fileLength = -1;
        // When a length value is found it becomes fileLength. Otherwise fileLength stays -1, which
        // turns off the completeness check below.
        List<String> contentLength = httpURLConnection.getHeaderFields().get("content-Length");
        if (contentLength != null && !contentLength.isEmpty()) {
            String sLength = contentLength.get(0);
            if (sLength != null) {
                fileLength = Integer.parseInt(sLength);
            }
        }
        fileOutputStream = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int bytesRead;
        InputStream input = httpURLConnection.getInputStream();
        // read returns -1 at end of stream; the loop also stops on a read of 0 bytes.
        while ((bytesRead = input.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, bytesRead);
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        input.close();
        // Example: the header says 5000 bytes but 4096 are written. The exception is then thrown
        // after the partial file has already been saved and closed.
        if (fileLength != -1 && file.length() < fileLength) {
            throw new Exception("Incomplete Download Exception");
        }
    }

    /**
     * Closes the underlying socket. Call it once all reading and writing is done.
     */
    public void release() {
        httpURLConnection.disconnect();
    }
    
}
