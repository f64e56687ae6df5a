/*
 * Downloads an APK from the URL passed in the start intent, shows its progress in a notification,
 * then opens the system installer for it. onStartCommand reads FileSrc and AppName from the extras
 * and calls downloadUpdateFile, which builds the notification and the GET connection on the
 * calling thread and streams the body on a worker thread into the app's external files directory.
 * When the stream ends, the worker stores the file path in updateFile and sends HANDLER_LABEL to
 * handler, whose callback calls installAPK. On failure a toast is shown, the notification is
 * cancelled and the service stops.
 */
package com.example.soundproject.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.example.soundproject.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
    private static final String TAG = "UpdateService";
    private String appUrl;//apk下载地址
    private String appName;//apk名称
    private String updateFile;//下载apk文件路径
    /**
     * Opened in downloadUpdateFile and then used and disconnected by the worker thread.
     */
    private HttpURLConnection connection;
    /**
     * Set by createMessageNotificationChannel, so that method must run before any notify or cancel
     * call here.
     */
    private NotificationManager notificationManager;
    /**
     * One builder is reused for every progress update and for the completion message.
     */
    private NotificationCompat.Builder builder;
    private static final String MESSAGES_CHANNEL = "messages";
    /**
     * Progress, completion and cancel all use this id, so each notify replaces the same
     * notification.
     */
    private final int NEW_MESSAGE_ID = 0;

    private void installAPK() {
        try {

            // Rebuilds the same path the worker wrote to, so appName must not have changed since
            // the download.
            File path = new File(this.getApplicationContext().getExternalFilesDir(null).getPath());
            File file = new File(path, appName + ".apk");
            // An appName such as "../x" would resolve outside the files directory; such a name is
            // refused before any URI is built.
            if (!isInsideDir(path, file)) {
                throw new IOException("Invalid file name: " + appName);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without the read grant the installer cannot open a content URI owned by this app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //在AndroidManifest中的android:authorities值
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                uri = FileProvider.getUriForFile(this, "com.example.soundproject.FileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");


                Log.e(TAG, "installAPK: " + uri);
            } else {
                uri = Uri.parse("file://" + updateFile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            startActivity(intent);
            notificationManager.cancel(NEW_MESSAGE_ID);
            this.stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Canonical paths resolve ".." and links before comparing. The appended separator stops a
     * sibling name from matching: with dir /a/files the base is "/a/files/", so /a/files2/x.apk
     * fails and /a/files/x.apk passes.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {//被系统杀死后重启时没有Intent，也就没有下载地址
            stopSelf();
            return START_NOT_STICKY;
        }

        Bundle bundle = intent.getExtras();
        // FileSrc is the download URL; AppName is the saved file's name without the ".apk" suffix.
        appUrl = bundle.getString("FileSrc");
        appName = bundle.getString("AppName");

        //下载更新文件
        downloadUpdateFile(appUrl);
        // The default result asks for a sticky restart, and that restart arrives with a null
        // intent, which is handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressLint({"RestrictedApi", "SetTextI18n", "CheckResult"})
    //文件下载
    private int downloadUpdateFile(String url) {
        try {

            createMessageNotificationChannel();
            builder = new NotificationCompat.Builder(this, MESSAGES_CHANNEL)
                    .setSmallIcon(R.mipmap.lisen_lancher)

                    .setContentTitle("正在下载")
                    .setContentText("正在更新力声听诊APP")
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true);

            //忽略Android的StrictMode机制，允许在当前线程中进行网络请求等操作
            StrictMode.ThreadPolicy ploicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(ploicy);


            URL mUrl = new URL(url);
            // openConnection does not connect yet; the connect happens in the worker.
            connection = (HttpURLConnection) mUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(50000);
            // Asking for an identity encoding keeps the body uncompressed, so Content-Length
            // matches the bytes read and the percentage works.
            connection.setRequestProperty("Accept-Encoding", "identity");
            Thread downLoadApp = new Thread(new Runnable() {
                public void run() {
                    BufferedInputStream inputStream = null;
                    BufferedOutputStream outputStream = null;
                    try {
                        connection.connect();//在下载线程中连接，不占主线程
                        // Any status other than 200 goes to the else branch, which throws into the
                        // failure path.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream is = connection.getInputStream();


                            inputStream = new BufferedInputStream(is);
                            // Same directory that installAPK later resolves.
                            File dir = new File(UpdateService.this.getApplicationContext().getExternalFilesDir(null).getPath());
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            File file = new File(dir, appName + ".apk");
                            // The name check runs before anything is written.
                            if (!isInsideDir(dir, file)) {
                                throw new IOException("Invalid file name: " + appName);
                            }
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            // 判断SD卡是否可用
                            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   // 表示SD卡不可用
                                // The toast is posted to the main-thread handler because the
                                // worker has no Looper; the download still continues.
                                handler.post(() -> Toast.makeText(UpdateService.this, "SD卡不可用~", Toast.LENGTH_SHORT).show());


                            }

                            // FileOutputStream truncates any earlier file of the same name, so a
                            // stale APK is overwritten.
                            outputStream = new BufferedOutputStream(new FileOutputStream(file));
                            byte[] bytes = new byte[8 * 1024];
                            int lenght = 0;
                            // 已经下载的大小
                            long downloadSize = 0;

                            // 文件总大小
                            long contentLength = connection.getContentLength();
                            while ((lenght = inputStream.read(bytes)) != -1) {

                                outputStream.write(bytes, 0, lenght);
                                downloadSize = downloadSize + lenght;

                                // With an unknown length no progress is shown, only the final
                                // message.
                                if (contentLength > 0) {
                                    // The float cast avoids integer division: 3,000,000 of
                                    // 12,000,000 bytes gives 0.25 × 100 = 25, whereas integer
                                    // division would stay 0 until the end.
                                    int progress = (int) ((float) downloadSize / contentLength * 100);
                                    // 更新进度
                                    builder.setProgress(100, progress, false);
                                    builder.setContentText("下载" + progress + "%");
                                    // Called once per 8 KiB chunk; setOnlyAlertOnce keeps updates
                                    // after the first silent.
                                    notificationManager.notify(NEW_MESSAGE_ID, builder.build());

                                }

                            }
                            //下载完成，点击安装
                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText("下载完成,点击安装"));
                            notificationManager.notify(NEW_MESSAGE_ID, builder.build());


                            // Assigned before the message is sent, so the handler's non-empty
                            // check passes.
                            updateFile = file.getAbsolutePath();
                            Log.e(TAG, "下载路径:" + updateFile);
                            handler.sendEmptyMessage(HANDLER_LABEL);


                        } else {
                            // Routes a bad status to the same catch block as I/O errors.
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(() -> {//下载失败：告诉用户，撤下下载通知并结束服务
                            Toast.makeText(UpdateService.this, "下载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            notificationManager.cancel(NEW_MESSAGE_ID);
                            stopSelf();
                        });
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs on success and on failure, freeing the connection in both cases.
                        connection.disconnect();

                    }
                }
            });
            downLoadApp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Also fetches notificationManager, which installAPK and the worker depend on. Channels exist
     * only from API 26 (O); earlier versions ignore the channel id given to the builder.
     */
    private void createMessageNotificationChannel() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel that already exists does not change its importance, so repeated
            // downloads reuse the first settings.
            NotificationChannel channel = new NotificationChannel(MESSAGES_CHANNEL, name, importance);

            // Register the channel with the system. You can't change the importance or other notification behaviors after this.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Built when the service is constructed, so the callback runs on the thread that created the
     * service, not on the download worker.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == HANDLER_LABEL) {
                // Skips installing if no download path was recorded.
                if (!TextUtils.isEmpty(updateFile)) {
                    installAPK();


                }
            }

            // Returning false lets Handler.handleMessage run after the callback.
            return false;
        }
    });
    /**
     * Never assigned, so it is 0, the what value both sent by the worker and checked in the
     * callback.
     */
    private static int HANDLER_LABEL;
}
