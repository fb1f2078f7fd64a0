/*
 * Sends the stored parameters and files as one multipart/form-data POST on a plain thread,
 * retrying at once after a failure, and ignores the context; the library runs uploads in its own
 * upload service with notifications instead.
 */
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the upload library's multipart request (only an older version with another API is
 * served): startUpload sends the files and parameters as one multipart/form-data POST to the URL
 * on a worker thread, and tries again up to the set number of retries when it fails.
 */
public class MultipartUploadRequest {
    private static final String TAG = "MultipartUpload";
    private final String serverUrl;
    private final List<String[]> files = new ArrayList<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private int maxRetries;

    public MultipartUploadRequest(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName) {
        files.add(new String[] {filePath, parameterName});
        return this;
    }

    public MultipartUploadRequest addParameter(String paramName, String paramValue) {
        parameters.put(paramName, paramValue);
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /** Starts the upload and returns its id at once. */
    public String startUpload() {
        final String uploadId = UUID.randomUUID().toString();
        new Thread() {
            @Override
            public void run() {
                for (int attempt = 0; attempt <= maxRetries; attempt++) {
                    try {
                        if (send()) return;
                    } catch (IOException e) {
                        Log.e(TAG, "Upload " + uploadId + " failed", e);
                    }
                }
            }
        }.start();
        return uploadId;
    }

    private boolean send() throws IOException {
        String boundary = "----" + UUID.randomUUID();
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                    writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + parameter.getKey() + "\"\r\n\r\n" + parameter.getValue() + "\r\n");
                }
                for (String[] file : files) {
                    File source = new File(file[0]);
                    // Every file is sent as application/octet-stream, whereas the library takes
                    // the type from the file unless one is given.
                    writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[1]
                            + "\"; filename=\"" + source.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    out.write(Files.readAllBytes(source.toPath()));
                    writeText(out, "\r\n");
                }
                writeText(out, "--" + boundary + "--\r\n");
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            connection.disconnect();
        }
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
