/*
 * Uploads a message's file, and for photo or video messages also its thumbnail, as HTTP multipart
 * posts on one background thread. Upload progress goes to the StatusListener registered under the
 * request id. uploadFile runs sendUploadRequest, which returns a result map with "r" and "message"
 * keys, plus "file_url" and "thumbnail_url" on success. On success the URLs are saved and
 * RequestSender sends the chat message. On failure the error is reported, the local message is
 * deleted and a DELETE change is published. All uploads share one HTTP client and the
 * contentLength field.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUploader {
    /**
     * Volatile, so a thread that sees a non-null value outside the lock also sees a fully built
     * uploader.
     */
    public static volatile FileUploader INSTANCE;
    public final DefaultHttpClient httpClient;
    /**
     * Written just before each file post and read by the progress callback while that post is
     * being written. Uploads submitted through uploadFile run one at a time on the executor, so
     * during those uploads the value belongs to the upload in progress.
     */
    public long contentLength = 0L;
    /**
     * A single thread, so uploads queued through uploadFile run in submission order, never in
     * parallel.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public FileUploader() {
        this.httpClient = new DefaultHttpClient();
    }

    /**
     * Lazily creates the shared uploader; the second null check inside the lock stops two racing
     * threads from each creating an instance.
     */
    public static FileUploader getInstance() {
        if (INSTANCE == null) {
            synchronized (VolleyQueueHolder.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FileUploader();
                }
            }
        }
        return INSTANCE;
    }

    public static void deleteLocalMessage(final MilatroClient client, final Message message) {
        // Removes only this message, found by its local id, in its conversation and for the
        // client's current user.
        ConversationDatabase.getInstance(client.context).deleteMessagesByLocalIds(message.getConversationId(), client.getUserId(), new String[]{message.getLocalId()});
    }

    public static void updateFileInfo(final MilatroClient client, final Message message) {
        ConversationDatabase conversationDatabase = ConversationDatabase.getInstance(client.context);
        // Rows are matched on the message's local id and on message.getClientId() as the user id.
        conversationDatabase.writableDatabase.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE local_id = ? AND user_id = ?",
                new String[]{message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getLocalId(), message.getClientId()});
    }

    /**
     * Success stores the URLs, persists them on the client.getDatabaseExecutor() executor and then sends the chat
     * message. Any other result reports the error, deletes the local copy and publishes a DELETE
     * change.
     */
    public final void uploadFile(final MilatroClient client, final int requestId, final Message message) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> uploadResult = sendUploadRequest(client, requestId, message);
                Object code = uploadResult.get("r");
                int resultCode = -1;
                if (code != null) {
                    resultCode = (Integer) code;
                }
                Object resultMessage = uploadResult.get("message");
                String errorMessage = "Failed to upload file";
                if (resultMessage != null) {
                    errorMessage = (String) resultMessage;
                }
                // Success depends only on the file upload's r; a failed thumbnail upload just
                // leaves thumbnail_url unset.
                if (resultCode == 0) {
                    message.setFileUrl((String) uploadResult.get("file_url"));
                    if (uploadResult.containsKey("thumbnail_url")) {
                        message.setThumbnailUrl((String) uploadResult.get("thumbnail_url"));
                    }
                    // The database update is only queued; the chat message below is sent at once,
                    // without waiting for the write.
                    client.getDatabaseExecutor().execute(new Runnable() {
                        @Override
                        public final void run() {
                            FileUploader.updateFileInfo(client, message);
                        }
                    });
                    RequestSender.sendChatMessage(client, requestId, message);
                    return;
                }
                StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                if (listener != null) {
                    // The error is reported only when a listener is registered, but the local copy
                    // is deleted either way.
                    ErrorNotifier.notifyError(resultCode, errorMessage, listener);
                }
                client.getDatabaseExecutor().execute(new Runnable() {
                    @Override
                    public final void run() {
                        FileUploader.deleteLocalMessage(client, message);
                    }
                });
                // The DELETE change is published as soon as the delete is queued, so the row may
                // still exist when listeners run.
                EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.DELETE, message));
            }
        });
    }

    /**
     * Posts the file and, if needed, the thumbnail, then builds the result map. The map starts as
     * r = 100 with "Failed to upload file", and stays that way when a request throws or when the
     * file reply cannot be parsed. For example, a 500 reply with body {"r":5} becomes r = 5 with
     * message "Error occurred! Http Status Code: 500". A 500 reply whose body is not JSON throws
     * at the rewrite, is caught, and then fails to parse below, leaving r = 100.
     */
    public final HashMap<String, Object> sendUploadRequest(MilatroClient client, int requestId, Message message) {
        String errorPrefix = "Error occurred! Http Status Code: ";
        ServerConfig config = ServerConfig.getInstance();
        HttpPost post = new HttpPost(config.baseUrl + "/v1/file/upload?uploadType=multipart");
        String fileResponse = null;
        String thumbnailResponse = null;
        StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
        HashMap<String, Object> result = new HashMap<>();
        result.put("r", 100);
        result.put("message", "Failed to upload file");
        try {
            post.addHeader("X-MILATRO-AUTH", client.accessToken);
            MultipartEntity entity = new ProgressMultipartEntity(progress -> {
                if (listener != null) {
                    // Percent of the whole entity, boundaries included; for example 512 of 2048
                    // bytes written reports 25.
                    listener.onProgress((int) ((float) progress / contentLength * 100.0F));
                }
            });
            File file = new File(message.getFilePath());
            entity.addPart("file", new FileBody(file));
            post.setEntity(entity);
            // This must be set before execute, because the progress callback divides by it while
            // the body is being written.
            contentLength = entity.getContentLength();
            HttpResponse response = httpClient.execute(post);
            HttpEntity responseEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            fileResponse = EntityUtils.toString(responseEntity);
            if (statusCode != 200) {
                JSONObject object = new JSONObject(fileResponse);
                object.put("message", errorPrefix + statusCode);
                fileResponse = object.toString();
            }
            // Photo and video messages also upload their thumbnail
            Message.Type type = message.getType();
            if (type == Message.Type.VIDEO || type == Message.Type.PHOTO) {
                String thumbnail = message.getThumbnail();
                if (!MediaUtils.isEmpty(thumbnail)) {
                    File thumbnailFile = new File(thumbnail);
                    // The thumbnail reports no progress, and it reuses the same post, so it goes
                    // to the same URL with the same auth header.
                    MultipartEntity thumbnailEntity = new ProgressMultipartEntity(progress -> {
                    });
                    thumbnailEntity.addPart("file", new FileBody(thumbnailFile));
                    post.setEntity(thumbnailEntity);
                    HttpResponse thumbnailHttpResponse = httpClient.execute(post);
                    HttpEntity thumbnailResponseEntity = thumbnailHttpResponse.getEntity();
                    int thumbnailStatusCode = thumbnailHttpResponse.getStatusLine().getStatusCode();
                    thumbnailResponse = EntityUtils.toString(thumbnailResponseEntity);
                    if (thumbnailStatusCode != 200) {
                        JSONObject object = new JSONObject(thumbnailResponse);
                        object.put("message", errorPrefix + thumbnailStatusCode);
                        thumbnailResponse = object.toString();
                    }
                }
            }
        } catch (Exception e) {
            Logger.getLogger(FileUploader.class.getName()).log(Level.SEVERE, null, e);
        }
        if (!MediaUtils.isEmpty(fileResponse)) {
            try {
                JSONObject object = new JSONObject(fileResponse);
                int r = object.getInt("r");
                if (r == 0) {
                    // The server's "filename" field is stored as the file URL.
                    result.put("file_url", object.getString("filename"));
                } else {
                    result.put("message", object.getString("message"));
                }
                result.put("r", r);
            } catch (JSONException e) {
                Logger.getLogger(FileUploader.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        if (!MediaUtils.isEmpty(thumbnailResponse)) {
            try {
                JSONObject object = new JSONObject(thumbnailResponse);
                if (object.getInt("r") == 0) {
                    // The thumbnail reply's r never changes the overall r; only a successful reply
                    // adds thumbnail_url.
                    result.put("thumbnail_url", object.getString("filename"));
                }
            } catch (JSONException e) {
                Logger.getLogger(FileUploader.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        return result;
    }
}
