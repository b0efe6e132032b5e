/*
 * Gathers static helpers for media and call data: shrinking and EXIF-orienting photos in place,
 * writing video and photo thumbnails next to the source file, reading a GL-rendered video frame
 * back into a Bitmap, and pulling claims out of dot-separated Base64 JSON tokens. Call stats go
 * from sendCallStats, which takes the time range from the first and last entries, to
 * sendCallTraceLog, which posts them through the Volley queue. On a success response,
 * removeCallStats removes that range from the "stats" JSON kept in session preferences. isEmpty is
 * the shared blank check for the thumbnail, merge, token and pruning code. The class has no
 * fields; device ids and stats are stored in shared preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.opengl.GLES20;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.GlRectDrawer;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.GlUtil;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;

public final class MediaUtils {

    /**
     * Returns the default display's size in pixels, as filled in by Display.getSize.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    /**
     * Returns the absolute path of the thumbnail file for every non-empty source path, whether or
     * not a bitmap was written. VIDEO and PHOTO are the only types that write anything. An empty
     * or whitespace-only path returns "" without touching the disk.
     */
    public static String createThumbnail(String sourcePath, Message.Type type) {
        if (isEmpty(sourcePath)) {
            return "";
        }
        // The name is timestamped to the second; the random part keeps two thumbnails made
        // within the same second apart.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        String fileName = "thumbnail_" + timeStamp + "_" + UUID.randomUUID() + ".jpeg";

        // Scans backwards for the last '/', so the thumbnail folder is a hidden ".Thumbnail"
        // sibling inside the source file's own directory.
        int index = 0;
        for (int i = sourcePath.length() - 1; i >= 0; i--) {
            if (sourcePath.charAt(i) == '/') {
                index = i;
                break;
            }
        }
        String thumbnailParentPath = sourcePath.substring(0, index) + "/.Thumbnail";

        File dir = new File(thumbnailParentPath);
        if (!dir.exists()) {
            // mkdir creates only this one level, so the source's directory must already exist for
            // the write below to succeed.
            dir.mkdir();
        }

        File file = new File(thumbnailParentPath, fileName);

        FileOutputStream fOut = null;
        if (type == Message.Type.VIDEO) {
            Bitmap bitmap;
            try {
                // From API 29 the File/Size overload is used and asks for a 512x384 target. Older
                // releases use MediaStore's MINI_KIND size. Either call can fail, and the catch
                // below logs the failure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(new File(sourcePath), new Size(512, 384), null);
                } else {
                    bitmap = ThumbnailUtils.createVideoThumbnail(sourcePath, MediaStore.Video.Thumbnails.MINI_KIND);
                }
                fOut = new FileOutputStream(file);
                // A video with no decodable frame gives a null bitmap; the opened stream is still
                // closed in finally, leaving an empty file at the returned path.
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                }
            } catch (Exception ex) {
                Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ex) {
                        Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        } else if (type == Message.Type.PHOTO) {
            int width, height;
            // The thumbnail's longer side is 384/4 = 96 px, and the other side is derived from the
            // source ratio. For example, a 4000x3000 photo (ratio 1.333) gives 96x72, and a
            // 3000x4000 photo (ratio 0.75) gives 72x96.
            float aspectRatio = getAspectRatio(sourcePath);
            int MAX_SIZE_PIXEL = 384;
            if (aspectRatio > 1) {
                width = MAX_SIZE_PIXEL / 4;
                height = (int) (width / aspectRatio);
            } else {
                height = MAX_SIZE_PIXEL / 4;
                width = (int) (height * aspectRatio);
            }

            try {
                Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
                // extractThumbnail scales and center-crops the full decode to exactly width x
                // height.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
                fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            } catch (Exception ex) {
                Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ex) {
                        Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * Reads only the header (inJustDecodeBounds), so no pixel memory is allocated. The result is
     * width divided by height; for example, 1920x1080 gives 1.778. A value above 1 means
     * landscape.
     */
    public static float getAspectRatio(String localPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        return ((float) imageWidth) / ((float) imageHeight);
    }

    /**
     * Overwrites the file at path with a JPEG at quality 75, capped at 1280 px on the longer side,
     * with EXIF orientation applied to the pixels. A file the decoder cannot read is left as it is.
     */
    public static void compressImage(String path) {
        // The name says file size, but this is a pixel cap on the longer side, not a byte limit.
        int MAX_FILE_SIZE = 1280;

        int width, height;
        float ratio;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // First pass reads only the dimensions, so the target size can be worked out before the
        // costly full decode.
        BitmapFactory.decodeFile(path, options);

        height = options.outHeight;
        width = options.outWidth;
        ratio = ((float) width) / ((float) height);

        // Images within the cap keep their size; the scaling below still runs and re-encodes them.
        // For example, 4000x3000 (ratio 1.333) becomes 1280x960, and 3000x4000 (ratio 0.75)
        // becomes 960x1280. A square image takes the else branch and becomes 1280x1280.
        if (width > MAX_FILE_SIZE || height > MAX_FILE_SIZE) {
            if (width > height) {
                width = MAX_FILE_SIZE;
                height = (int) (width / ratio);
            } else {
                height = MAX_FILE_SIZE;
                width = (int) (height * ratio);
            }
        }

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        // Scaling happens before the EXIF transform, so the cap is applied to the stored
        // (unrotated) dimensions; a 90 or 270 degree rotation then swaps width and height.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            Bitmap transformed;
            // Each case builds a new bitmap through the matrix and recycles the previous one at
            // once, so two full-size copies are not kept alive longer than needed. NORMAL,
            // UNDEFINED and unknown values leave the pixels as they are.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = transformed;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = transformed;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = transformed;
                    break;
                // A vertical flip is done as a 180 degree turn followed by a horizontal mirror,
                // which together mirror top to bottom.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = transformed;
                    break;
                // TRANSPOSE and TRANSVERSE are a quarter turn (90 and -90) followed by a
                // horizontal mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = transformed;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = transformed;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = transformed;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Opening the stream truncates the original file, so the source is replaced even though it
        // was read from the same path earlier.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
        } catch (IOException ex) {
            Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds the body from the stats content plus call and device ids, and queues it through the
     * shared Volley queue. The first and last timestamps are not sent; they are captured for the
     * success callback.
     */
    public static void sendCallTraceLog(final Context context, String accessToken, final String callId, final String deviceId, JSONObject content, final long firstTimestamp, final long lastTimestamp) {

        JSONObject postBody = new JSONObject();
        try {
            postBody.put("content", content);
            postBody.put("call_id", callId);
            postBody.put("device_id", deviceId);
        } catch (JSONException ex) {
            Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        String url = ServerConfig.getInstance().baseUrl + "/v1/calltracelog";
        CallTraceLogRequest request = new CallTraceLogRequest(url, postBody, response -> {
            // removeCallStats takes lastTimestamp before firstTimestamp, so this argument order
            // matches its parameters. Pruning happens only after a response arrives.
            removeCallStats(context, callId, lastTimestamp, firstTimestamp, response);
        }, error -> {
        }, accessToken);

        VolleyQueueHolder.getInstance(context).requestQueue.add(request);
    }

    /**
     * Each element of stats is expected to be an object whose first key is a numeric timestamp.
     * The first and last elements give the range sent, and later pruned. An empty array makes
     * getJSONObject(0) throw a JSONException, which is logged, and nothing is sent. A non-numeric
     * key throws NumberFormatException, which reaches the caller.
     */
    public static void sendCallStats(final Context context, String accessToken, final String callId, final String deviceId, JSONArray stats) {
        try {
            JSONObject content = new JSONObject();
            content.put("stats", stats);
            content.put("callId", callId);
            content.put("platform", 2);
            sendCallTraceLog(context, accessToken, callId, deviceId, content, Long.parseLong(stats.getJSONObject(0).keys().next()), Long.parseLong(stats.getJSONObject(stats.length() - 1).keys().next()));
        } catch (JSONException ex) {
            Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Null counts as empty. A CharSequence is empty when it holds only whitespace; for example, "
     * " returns true. Lists and JSONArrays are empty when they have no elements. Any other type,
     * including a JSONObject or a number, returns false.
     */
    public static boolean isEmpty(@Nullable final Object object) {
        if (object == null) {
            return true;
        } else {
            if (object instanceof CharSequence) {
                return ((CharSequence) object).toString().trim().isEmpty();
            } else if (object instanceof List) {
                return ((List) object).isEmpty();
            } else if (object instanceof JSONArray) {
                return ((JSONArray) object).length() == 0;
            } else {
                return false;
            }
        }
    }

    /**
     * NO_WRAP keeps the Base64 text on a single line with no line breaks. The image is
     * JPEG-encoded at quality 70.
     */
    public static String encodeBitmapToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Must run on a thread with a current GL context, because it creates a framebuffer and reads
     * pixels back through GLES20. The sampling matrix mirrors the frame vertically about its
     * center (shift to 0.5, flip y, shift back). This cancels glReadPixels returning rows
     * bottom-up, whereas Bitmap stores them top-down.
     */
    public static Bitmap videoFrameToBitmap(VideoFrame videoFrame) {
        final Matrix rotatedSamplingMatrix = new Matrix();
        rotatedSamplingMatrix.reset();
        rotatedSamplingMatrix.preTranslate(0.5f, 0.5f);
        rotatedSamplingMatrix.preScale(1f, -1f);
        rotatedSamplingMatrix.preTranslate(-0.5f, -0.5f);
        // Rotated dimensions are used, so the output is already upright. For example, a 640x480
        // frame with a 90 degree rotation gives a 480x640 bitmap.
        int dstWidth = videoFrame.getRotatedWidth();
        int dstHeight = videoFrame.getRotatedHeight();
        GlTextureFrameBuffer bitmapTextureFramebuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
        bitmapTextureFramebuffer.setSize(dstWidth, dstHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bitmapTextureFramebuffer.getFrameBufferId());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, bitmapTextureFramebuffer.getTextureId(), 0);
        GLES20.glClearColor(0 / 255f, 0 / 255f, 0 / 255f, 0 / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        final GlRectDrawer drawer = new GlRectDrawer();
        final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();
        frameDrawer.drawFrame(videoFrame, drawer, rotatedSamplingMatrix, 0, 0, dstWidth, dstHeight);
        // Four bytes per pixel for RGBA; for 480x640 that is 1,228,800 bytes. glReadPixels fills
        // the buffer without moving its position, so copyPixelsFromBuffer later reads from the
        // start.
        final ByteBuffer bitmapBuffer = ByteBuffer.allocateDirect(dstWidth * dstHeight * 4);
        GLES20.glViewport(0, 0, dstWidth, dstHeight);
        GLES20.glReadPixels(0, 0, dstWidth, dstHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bitmapBuffer);
        // Unbinding restores the default framebuffer before the temporary GL objects are released.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        frameDrawer.release();
        drawer.release();
        bitmapTextureFramebuffer.release();
        // Any GL error left by the calls above is raised here, after cleanup, so the framebuffer
        // and drawers are freed even when it throws.
        GlUtil.checkNoGLES2Error("Milatro.generateBitmap");
        // ARGB_8888 stores its bytes in R, G, B, A order, which matches the RGBA bytes read above,
        // so the buffer can be copied in directly.
        Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(bitmapBuffer);
        return bitmap;
    }

    /**
     * Mutates and returns the same user instance. Each field is overwritten only when userInfo has
     * a non-blank value, so null or whitespace-only fields in userInfo keep the user's existing
     * data.
     */
    public static User copyUserInfo(User user, User userInfo) {
        if (!isEmpty(userInfo.getName())) {
            user.setName(userInfo.getName());
        }
        if (!isEmpty(userInfo.getEmail())) {
            user.setEmail(userInfo.getEmail());
        }
        if (!isEmpty(userInfo.getPhone())) {
            user.setPhone(userInfo.getPhone());
        }
        if (!isEmpty(userInfo.getAvatarUrl())) {
            user.setAvatarUrl(userInfo.getAvatarUrl());
        }
        if (!isEmpty(userInfo.getLocation())) {
            user.setLocation(userInfo.getLocation());
        }
        if (!isEmpty(userInfo.getBrowser())) {
            user.setBrowser(userInfo.getBrowser());
        }
        if (!isEmpty(userInfo.getPlatform())) {
            user.setPlatform(userInfo.getPlatform());
        }
        if (!isEmpty(userInfo.getDevice())) {
            user.setDevice(userInfo.getDevice());
        }
        if (!isEmpty(userInfo.getIpAddress())) {
            user.setIpAddress(userInfo.getIpAddress());
        }
        if (!isEmpty(userInfo.getHostName())) {
            user.setHostName(userInfo.getHostName());
        }
        if (!isEmpty(userInfo.getUserAgent())) {
            user.setUserAgent(userInfo.getUserAgent());
        }
        return user;
    }

    // Looks for the claim in the first two dot-separated parts of the token; gives up on the first unreadable part.
    public static String parseServiceId(String token) {
        // Stays null when neither part holds the claim or a part fails to parse. A null token
        // fails at split, before the loop.
        String serviceId = null;
        String[] parts = token.split("[.]");
        for (int i = 0; i < 2; ++i) {
            try {
                String part = parts[i];
                String decoded;
                // Both branches decode the same way. The else branch names the charset as a
                // string, which is why UnsupportedEncodingException is caught. The '-' and '_'
                // replacements turn URL-safe Base64 into the standard alphabet that Base64.DEFAULT
                // accepts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    decoded = new String(Base64.decode(part.replace('-', '+').replace('_', '/').getBytes(StandardCharsets.UTF_8), Base64.DEFAULT),
                            StandardCharsets.UTF_8);
                } else {
                    decoded = new String(Base64.decode(part.replace('-', '+').replace('_', '/').getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
                }
                JSONObject json = new JSONObject(decoded);
                // The first part is checked before the second, so a claim in the first part wins.
                if (json.has("serviceId")) {
                    serviceId = json.optString("serviceId");
                    break;
                }
            } catch (JSONException | UnsupportedEncodingException ex) {
                Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
                break;
            }
        }

        return serviceId;
    }

    /**
     * Same decoding as parseServiceId, but a blank token returns null early. Base64 errors
     * (IllegalArgumentException) are caught and logged here, ending the search.
     */
    public static String parseUserId(String token) {
        if (isEmpty(token)) {
            return null;
        }

        String userId = null;
        String[] parts = token.split("[.]");
        for (int i = 0; i < 2; ++i) {
            try {
                String part = parts[i];
                String decoded;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    decoded = new String(Base64.decode(part.replace('-', '+').replace('_', '/').getBytes(StandardCharsets.UTF_8), Base64.DEFAULT),
                            StandardCharsets.UTF_8);
                } else {
                    decoded = new String(Base64.decode(part.replace('-', '+').replace('_', '/').getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
                }

                JSONObject json = new JSONObject(decoded);
                if (json.has("userId")) {
                    userId = json.optString("userId");
                    break;
                }
            } catch (JSONException | IllegalArgumentException | UnsupportedEncodingException ex) {
                Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
                break;
            }
        }

        return userId;
    }

    /**
     * Creates a random id prefixed "android-" on first use and stores it, so later calls return
     * the same value while the app's preferences exist. apply writes in the background, and the
     * new id is returned at once.
     */
    public static String getDeviceId(Context context) {
        String PREF_ANDROID_ID = "device_id";
        String PREFS_FILE = "com.milatro.android.sdk";
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String androidId = sharedPreferences.getString(PREF_ANDROID_ID, null);

        if (androidId == null) {
            androidId = "android-" + UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREF_ANDROID_ID, androidId);
            editor.apply();
        }

        return androidId;
    }

    // Drops the stored stats of the call that fall inside the sent time range.
    public static void removeCallStats(final Context context, final String callId,
                                       final long lastTimestamp, final long firstTimestamp, JSONObject response) {
        // Nothing is pruned unless the response's "r" is 0. A missing "r" throws a JSONException,
        // which is logged, and the stored stats stay as they were.
        try {
            int r = response.getInt("r");
            if (r == 0) {
                SessionPreferences.getInstance(context);
                // The stored value is a JSON array of objects, each keyed by a call id and holding
                // an array of entries keyed by timestamp.
                String stats = SessionPreferences.preferences.getString("stats", null);
                if (!isEmpty(stats)) {
                    JSONArray statsJSONArray = new JSONArray(stats);
                    int index = 0;
                    for (int i = 0; i < statsJSONArray.length(); i++) {
                        JSONObject statsObject = statsJSONArray.getJSONObject(i);
                        String statsCallId = statsObject.keys().next();
                        if (statsCallId.equals(callId)) {
                            index = i;
                            break;
                        }
                    }
                    JSONObject callIdStats = statsJSONArray.getJSONObject(index);
                    if (callIdStats != null) {
                        JSONArray callStatsJSONArray = callIdStats.optJSONArray(callId);
                        if (!isEmpty(callStatsJSONArray)) {
                            JSONArray newCallStatsJSONArray = new JSONArray();
                            for (int i = 0; i < callStatsJSONArray.length(); i++) {
                                JSONObject callStatsObject = callStatsJSONArray.getJSONObject(i);
                                long timestamp = Long.parseLong(callStatsObject.keys().next());
                                // The sent range is inclusive at both ends, and entries outside it
                                // are kept. For example, with first=100 and last=300, entries 50,
                                // 200 and 400 leave 50 and 400.
                                if (timestamp > lastTimestamp || timestamp < firstTimestamp) {
                                    newCallStatsJSONArray.put(callStatsObject);
                                }
                            }
                            // When nothing is left for this call, its whole object is dropped. If
                            // no other call remains, the "stats" key is removed instead of storing
                            // an empty array.
                            if (newCallStatsJSONArray.length() == 0) {
                                JSONArray newStatsJSONArray = new JSONArray();
                                for (int i = 0; i < statsJSONArray.length(); i++) {
                                    if (i != index) {
                                        newStatsJSONArray.put(statsJSONArray.getJSONObject(i));
                                    }
                                }
                                if (!isEmpty(newStatsJSONArray)) {
                                    SessionPreferences.getInstance(context);
                                    SessionPreferences.editor.putString("stats", newStatsJSONArray.toString());
                                    // commit writes synchronously, so the pruned value is in
                                    // storage when this callback returns.
                                    SessionPreferences.editor.commit();
                                } else {
                                    SessionPreferences.getInstance(context);
                                    SessionPreferences.editor.remove("stats");
                                    SessionPreferences.editor.commit();
                                }
                            } else {
                                // The pruned array replaces the call's entry in place, and the
                                // full list is stored again with the other calls unchanged.
                                callIdStats.put(callId, newCallStatsJSONArray);
                                statsJSONArray.put(index, callIdStats);
                                SessionPreferences.getInstance(context);
                                SessionPreferences.editor.putString("stats", statsJSONArray.toString());
                                SessionPreferences.editor.commit();
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(MediaUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
