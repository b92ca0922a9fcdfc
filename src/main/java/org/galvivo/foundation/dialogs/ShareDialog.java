package org.galvivo.foundation.dialogs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.RequestPermissionsHandler;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;

/**
 * набор статических методов взаимодействия со стандартным Android-диалогом "Поделиться" либо с приложением Инстаграм
 *
 */
public final class ShareDialog {

    /**
     * Codes 0–3 describe how the dialog ended. Codes from 100 up are failures before or around it.
     * The gallery methods report through the same codes.
     */
    public static final int SHARE_DIALOG_RESULT_UNDEFINED = 0;
    public static final int SHARE_DIALOG_RESULT_OK = 1;
    public static final int SHARE_DIALOG_RESULT_CANCELLED = 2;
    public static final int SHARE_DIALOG_RESULT_FAILED = 3;
    public static final int SHARE_DIALOG_RESULT_NOT_SUPPORTED = 100;
    public static final int SHARE_DIALOG_RESULT_EMPTY_REQUEST = 101;
    public static final int SHARE_DIALOG_RESULT_UNAUTHORIZED = 102;
    public static final int SHARE_DIALOG_RESULT_PERMISSION_DENIED = 103;

    private ShareDialog() {
    }

    /**
     * сохраняет массив байтов в файл
     */
    private static boolean writeBytesToFile(byte[] bytes, File file) {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * сохраняет изображение в файл. битмап сохраняется в формате PNG
     */
    private static boolean writeBitmapToFile(Bitmap bitmap, File file) {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * запускает стандартный диалог "Поделиться". при необходимости прикрепляет к запросу файл
     *
     * @param prompt       - текст подсказки диалога "Поделиться"
     * @param text         - текст сообщения
     * @param attachment   - путь к файлу приложения (либо null)
     * @param attachmentMT - mime-type для attachment. не используется, если attachment == null
     * @param ownsFile     - признак, передаваемый в ShareDialogListener вместе с файлом
     * @param callback     - callback для получения результата
     */

    private static void startShare(final String prompt, final String text, final File attachment, final String attachmentMT, final boolean ownsFile, final AndroidCallbackProxy1<Integer> callback) {
        // setTypeAndNormalize lower-cases the mime type, e.g. "Image/PNG" becomes "image/png".
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setTypeAndNormalize(attachmentMT);
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);
        if (attachment != null) {
            // Lets the chosen app read the content URI made for the file. Without it the receiver
            // cannot open the attachment.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, Foundation.getUriForSharedFile(attachment));
        }

        // The listener is registered before the activity starts so the result for this request
        // code is caught. It also receives the file and ownsFile.
        final int requestCode = Foundation.getNextRequestCode();
        Foundation.addActivityLifecycleListener(new ShareDialogListener(requestCode, attachment, ownsFile, callback));

        Intent chooser = Intent.createChooser(intent, prompt);
        Foundation.startActivityForResult(chooser, requestCode);
    }

    /**
     * запускает стандартный диалог "Поделиться", включающий только текст
     *
     * @param prompt   - текст подсказки диалога "Поделиться"
     * @param text     - текст сообщения
     * @param callback - callback для получения результата
     */
    public static void shareText(final String prompt, final String text, final AndroidCallbackProxy1<Integer> callback) {
        // Text is required here. The media share methods fall back to this method, so they also
        // fail when they have neither media nor text.
        if (text == null) {
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
            return;
        }
        startShare(prompt, text, null, "text/plain", true, callback);
    }

    /**
     * запускает стандартный диалог "Поделиться", включающий текст и массив байтов с изображением в формате PNG
     * либо только текст, если imageData == null
     *
     * @param prompt    - текст подсказки диалога "Поделиться"
     * @param text      - текст сообщения
     * @param imageData - массив байтов с изображением
     * @param callback  - callback для получения результата
     */
    public static void shareTextAndImageData(final String prompt, final String text, final byte[] imageData, final AndroidCallbackProxy1<Integer> callback) {
        // Null or empty data falls back to a text-only share.
        if (imageData == null || imageData.length == 0) {
            shareText(prompt, text, callback);
            return;
        }
        // A fixed name: each call overwrites the same shared.png, which the Instagram methods also
        // use.
        File sharedFile = new File(Foundation.getSharedStorage(), "shared.png");
        if (writeBytesToFile(imageData, sharedFile)) {
            // ownsFile is true only for files this class wrote itself. Caller files pass false.
            startShare(prompt, text, sharedFile, "image/png", true, callback);
        } else
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
    }

    /**
     * запускает стандартный диалог "Поделиться", включающий текст и изображение в формате PNG
     * либо только текст, если передана пустая ссылка на изображение
     *
     * @param prompt   - текст подсказки диалога "Поделиться"
     * @param text     - текст сообщения
     * @param bitmap   - изображение
     * @param callback - callback для получения результата
     */
    public static void shareTextAndBitmap(final String prompt, final String text, final Bitmap bitmap, final AndroidCallbackProxy1<Integer> callback) {
        if (bitmap == null) {
            shareText(prompt, text, callback);
            return;
        }
        File sharedFile = new File(Foundation.getSharedStorage(), "shared.png");
        if (writeBitmapToFile(bitmap, sharedFile)) {
            startShare(prompt, text, sharedFile, "image/png", true, callback);
        } else
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
    }

    /**
     * запускает стандартный диалог "Поделиться", включающий текст и файл
     * либо только текст, если передана пустая ссылка на файл
     *
     * @param prompt      - текст подсказки диалога "Поделиться"
     * @param text        - текст сообщения
     * @param filePath    - путь к файлу
     * @param mimeType    - mime-type файла
     * @param callback    - callback для получения результата
     */
    public static void shareTextAndFileAtPath(final String prompt, final String text, final String filePath, final String mimeType, final AndroidCallbackProxy1<Integer> callback) {
        if (filePath == null || filePath.isEmpty()) {
            shareText(prompt, text, callback);
            return;
        }

        String mt = (mimeType == null) ? "*/*" : mimeType;
        File f = new File(filePath);
        // A missing file fails outright instead of falling back to text.
        if (f.exists()) {
            startShare(prompt, text, f, mt, false, callback);
        } else
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
    }

    /**
     * проверяет наличие разрешений READ_EXTERNAL_STORAGE и WRITE_EXTERNAL_STORAGE
     *
     * @return true, если сохранение файлов разрешено
     */
    public static boolean checkPermissions() {
        // Both permissions are required. READ is checked first, and WRITE is checked only if READ
        // is granted.
        int result = Foundation.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
            return false;

        result = Foundation.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * проверяет наличие разрешений READ_EXTERNAL_STORAGE и WRITE_EXTERNAL_STORAGE.
     * если одно из разрешений не выдано - запрашивает при помощи стандартного диалога Android
     *
     * @param callback - callback для получения результата
     */
    public static void requestPermissions(final AndroidCallbackProxy1<Integer> callback) {
        // The callback receives the raw permission value (1, 0 or 2), not a SHARE_DIALOG_RESULT
        // code.
        ensureStoragePermission(new GalleryPermissionsCallback() {
            @Override
            public void onComplete(int result) {
                UnityThreadHandler.post(callback, result);
            }
        });
    }

    /**
     * проверяет разрешения на запись файлов в галерею
     *
     * @param callback - nullable блок, вызывающийся после проверки разрешений. 1 - разрешения выданы
     */
    private static void ensureStoragePermission(final GalleryPermissionsCallback callback) {
        // Reports 1 when already granted. In that case the callback runs synchronously on the
        // calling thread; otherwise it runs when the request handler answers.
        if (checkPermissions()) {
            if (callback != null)
                callback.onComplete(Foundation.PERMISSION_STATE_GRANTED);
            return;
        }
        Foundation.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new RequestPermissionsHandler() {
            @Override
            public void onComplete(String[] permissions, int[] grantResults, int[] permissionStates) {
                // Folds per-permission results into one value. Any 0 gives 0, but the first 2 wins
                // and stops the loop, e.g. {1,0} gives 0, {0,2} gives 2, {2,0} gives 2. An empty
                // array leaves 1.
                int storageResult = Foundation.PERMISSION_STATE_GRANTED;
                for (int i = 0; i < permissions.length; i++) {
                    if (permissionStates[i] == Foundation.PERMISSION_STATE_UNAUTHORIZED) {
                        storageResult = Foundation.PERMISSION_STATE_UNAUTHORIZED;
                    } else if (permissionStates[i] == Foundation.PERMISSION_STATE_DENIED) {
                        storageResult = Foundation.PERMISSION_STATE_DENIED;
                        break;
                    }
                }
                if (callback != null)
                    callback.onComplete(storageResult);
            }
        });
    }

    /**
     * возвращает стандартную папку публичных файлов для определенного типа данных
     *
     * @param type          - тип файлов
     * @param subfolderName - суб-папка. если null - возвращается корневая папка общих файлов
     * @return папка для сохранения файлов
     */
    private static File getPublicDirectory(String type, String subfolderName) {
        // The directory is returned even if mkdirs fails. A later write then fails and reports
        // FAILED.
        File f = Environment.getExternalStoragePublicDirectory(type);
        if (subfolderName != null && !subfolderName.isEmpty())
            f = new File(f, subfolderName);

        f.mkdirs();
        return f;
    }

    /**
     * возвращает объект File с указанным именем в определенной папке
     * либо уникальный временный файл, если имя не задано
     *
     * @param fileName  - имя файла
     * @param prefix    - префикс файла
     * @param extension - расширение файла
     * @return объект File
     */
    private static File createGalleryFile(String fileName, String prefix, String extension, File directory) {
        // A given name overwrites any existing file of that name. Without a name, createTempFile
        // makes a unique one, like prefix + digits + extension. The prefix must be at least three
        // characters, or createTempFile throws IllegalArgumentException, which is not caught here.
        if (fileName != null && !fileName.isEmpty())
            return new File(directory, fileName);

        try {
            return File.createTempFile(prefix, extension, directory);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * копирует файл
     *
     * @param src - путь к исходному файлу
     * @param dst - путь к результирующему файлу
     * @return true, если файл успешно скопирован
     */
    @SuppressWarnings("ConstantConditions")
    private static boolean copyFile(File src, File dst) {
        // The suppression covers the dereferences below: when result is still true, both streams
        // were opened.
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        boolean result = true;
        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dst);
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
            result = false;
        }

        if (result) {
            try {
                FileChannel in = inputStream.getChannel();
                FileChannel out = outputStream.getChannel();
                in.transferTo(0, in.size(), out);
            } catch (IOException exception) {
                exception.printStackTrace();
                result = false;
            }
        }
        // A failed input close is ignored, since all data has already been read.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        // A failed output close counts as failure, since written data may not have reached the
        // file.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * вызывает callback с результатом сохранения файла в галерею
     * вызов callback происходит через UnityThreadHandler
     *
     * @param callback - callback для получения результата
     * @param result   - результат операции
     * @param path     - путь к сохраненному файлу
     */
    private static void notifyGalleryResult(final GalleryCallback callback, final int result, final String path) {
        // A null path is delivered as "".
        if (callback != null) {
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(result, path == null ? "" : path);
                }
            });
        }
    }

    /**
     * добавляет файл в сканер файлов Media Library
     * файл появится в галерее
     */
    private static void scanMediaFile(File file, final GalleryCallback callback) {
        if (file != null) {
            // A null mime type lets the scanner infer it from the extension. The completion runs
            // on the scanner's thread, so the result is reposted through UnityThreadHandler.
            MediaScannerConnection.scanFile(Foundation.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        // Reports the path of the content URI, not the file path, e.g.
                        // "/external/images/media/42". A null uri means the file was not indexed.
                        notifyGalleryResult(callback, SHARE_DIALOG_RESULT_OK, uri.getPath());
                    } else {
                        notifyGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
                    }
                }
            });
        } else
            notifyGalleryResult(callback, SHARE_DIALOG_RESULT_EMPTY_REQUEST, null);
    }

    /**
     * сохраняет изображение в файл в галерее устройства. изображение сохраняется в формате PNG
     *
     * @param bitmap    - сохраняемое изображение
     * @param subfolder - опциональный параметр, указывающий путь к вложенной папке, в которой следует сохранить изображение
     * @param fileName  - опциональный параметр, указывающий имя файла изображения в галерее
     * @param callback  - callback, вызываемый после сохранения изображения в галерею
     */
    public static void saveBitmapToGallery(final Bitmap bitmap, final String subfolder, final String fileName, final GalleryCallback callback) {
        ensureStoragePermission(new GalleryPermissionsCallback() {
            @Override
            public void onComplete(int result) {
                // 1 saves; 0 maps to UNAUTHORIZED; any other value maps to PERMISSION_DENIED.
                if (result == Foundation.PERMISSION_STATE_GRANTED) {
                    saveBitmapToPictures(bitmap, subfolder, fileName, callback);
                } else
                    notifyGalleryResult(callback, (result == Foundation.PERMISSION_STATE_UNAUTHORIZED) ? SHARE_DIALOG_RESULT_UNAUTHORIZED : SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
            }
        });
    }

    /**
     * вспомогательная функция
     * вызывается после проверки разрешения на сохранение файлов в галерею
     */
    private static void saveBitmapToPictures(Bitmap bitmap, String subfolder, String name, GalleryCallback callback) {
        File pictures = getPublicDirectory(Environment.DIRECTORY_PICTURES, subfolder);
        // A null bitmap makes the write throw inside writeBitmapToFile, so it is reported as
        // FAILED.
        File file = createGalleryFile(name, "img_", ".png", pictures);
        if (file != null && writeBitmapToFile(bitmap, file)) {
            scanMediaFile(file, callback);
        } else
            notifyGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
    }

    /**
     * сохраняет изображение в файл в галерее устройства. изображение сохраняется в формате PNG
     *
     * @param imageData - массив байтов, содержащий изображение для сохранения
     * @param subfolder - опциональный параметр, указывающий путь к вложенной папке, в которой следует сохранить изображение
     * @param fileName  - опциональный параметр, указывающий имя файла изображения в галерее
     * @param callback  - callback, вызываемый после сохранения изображения в галерею
     */
    public static void saveImageDataToGallery(final byte[] imageData, final String subfolder, final String fileName, final GalleryCallback callback) {
        ensureStoragePermission(new GalleryPermissionsCallback() {
            @Override
            public void onComplete(int result) {
                if (result == Foundation.PERMISSION_STATE_GRANTED) {
                    saveImageBytesToPictures(imageData, subfolder, fileName, callback);
                } else
                    notifyGalleryResult(callback, (result == Foundation.PERMISSION_STATE_UNAUTHORIZED) ? SHARE_DIALOG_RESULT_UNAUTHORIZED : SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
            }
        });
    }

    /**
     * вспомогательная функция
     * вызывается после проверки разрешения на сохранение файлов в галерею
     */
    private static void saveImageBytesToPictures(byte[] bytes, String subfolder, String name, GalleryCallback callback) {
        File pictures = getPublicDirectory(Environment.DIRECTORY_PICTURES, subfolder);
        File file = createGalleryFile(name, "img_", ".png", pictures);
        // Null bytes are reported as FAILED in the same way.
        if (file != null && writeBytesToFile(bytes, file)) {
            scanMediaFile(file, callback);
        } else
            notifyGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
    }

    /**
     * сохраняет изображение, находящееся по пути imagePath в галерею устройства
     *
     * @param imagePath - путь к изображению для сохранения
     * @param subfolder - опциональный параметр, указывающий путь к вложенной папке, в которой следует сохранить изображение
     * @param callback  - callback, вызываемый после сохранения изображения в галерею
     */
    public static void saveImageFileToGallery(final String imagePath, final String subfolder, final GalleryCallback callback) {
        ensureStoragePermission(new GalleryPermissionsCallback() {
            @Override
            public void onComplete(int result) {
                if (result == Foundation.PERMISSION_STATE_GRANTED) {
                    copyImageFileToPictures(imagePath, subfolder, callback);
                } else
                    notifyGalleryResult(callback, (result == Foundation.PERMISSION_STATE_UNAUTHORIZED) ? SHARE_DIALOG_RESULT_UNAUTHORIZED : SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
            }
        });
    }

    /**
     * вспомогательная функция
     * вызывается после проверки разрешения на сохранение файлов в галерею
     */
    private static void copyImageFileToPictures(String filePath, String subfolder, GalleryCallback callback) {
        File source = new File(filePath);
        if (!source.exists()) {
            notifyGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
            return;
        }
        File pictures = getPublicDirectory(Environment.DIRECTORY_PICTURES, subfolder);
        // The name is always generated. The extension is everything from the file name's last dot,
        // dot included, e.g. "/a/photo.jpg" gives ".jpg"; a name without a dot gives none.
        int dot = source.getName().lastIndexOf(".");
        File file = createGalleryFile(null, "img_", dot < 0 ? "" : source.getName().substring(dot), pictures);
        if (file != null && copyFile(source, file)) {
            scanMediaFile(file, callback);
        } else
            notifyGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
    }

    /**
     * сохраняет видеоролик, находящийся по пути videoPath в галерею устройства
     *
     * @param videoPath - путь к видеоролику для сохранения
     * @param subfolder - опциональный параметр, указывающий путь к вложенной папке, в которой следует сохранить видеоролик
     * @param callback  - callback, вызываемый после сохранения видеоролика в галерею
     */
    public static void saveVideoFileToGallery(final String videoPath, final String subfolder, final GalleryCallback callback) {
        ensureStoragePermission(new GalleryPermissionsCallback() {
            @Override
            public void onComplete(int result) {
                if (result == Foundation.PERMISSION_STATE_GRANTED) {
                    copyVideoFileToPictures(videoPath, subfolder, callback);
                } else
                    notifyGalleryResult(callback, (result == Foundation.PERMISSION_STATE_UNAUTHORIZED) ? SHARE_DIALOG_RESULT_UNAUTHORIZED : SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
            }
        });
    }

    /**
     * вспомогательная функция
     * вызывается после проверки разрешения на сохранение файлов в галерею
     */
    private static void copyVideoFileToPictures(String filePath, String subfolder, GalleryCallback callback) {
        File source = new File(filePath);
        if (!source.exists()) {
            notifyGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
            return;
        }
        // Videos are also stored under the Pictures directory, with a "mov_" prefix.
        File pictures = getPublicDirectory(Environment.DIRECTORY_PICTURES, subfolder);
        int dot = source.getName().lastIndexOf(".");
        File file = createGalleryFile(null, "mov_", dot < 0 ? "" : source.getName().substring(dot), pictures);
        if (file != null && copyFile(source, file)) {
            scanMediaFile(file, callback);
        } else
            notifyGalleryResult(callback, SHARE_DIALOG_RESULT_FAILED, null);
    }

    /**
     * создает и возвращает Intent, готовый к отправке файла attachment в приложение Инстаграм
     * если приложение Инстаграм недоступно, метод вернет null.
     * тип отправляемого сообщения (изображение либо видеоролик) определяется файлом attachment, mime-type которого задан в attachmentMT
     *
     * @param attachment   - объект File, содержащий путь к файлу для отправки
     * @param attachmentMT - mime-type файла для отправки
     * @return объект Intent, готовый к отправке файла attachment в приложение Инстаграм
     */
    private static Intent createInstagramIntent(File attachment, String attachmentMT) {
        // A null attachment is allowed and only probes availability. A missing file returns null,
        // which looks the same to callers as the app not being installed.
        if (attachment != null && !attachment.exists())
            return null;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType((attachmentMT == null) ? "*/*" : attachmentMT);

        if (attachment != null)
            intent.putExtra(Intent.EXTRA_STREAM, Foundation.getUriForSharedFile(attachment));
        // Limits resolution to this package. The loop then pins the first matching activity as an
        // explicit component.
        intent.setPackage("com.instagram.android");

        boolean instagramFound = false;
        for (ResolveInfo info : Foundation.getApplication().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (!info.activityInfo.packageName.startsWith("com.instagram.android"))
                continue;

            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            instagramFound = true;
            break;
        }

        if (!instagramFound)
            intent = null;

        return intent;
    }

    /**
     * проверяет возможность отправки сообщений в приложение Инстаграм
     * если Инстаграм не установлен, метод вернет false
     *
     * @return true, если можно отправить сообщение в приложение Инстаграм
     */
    public static boolean canShareToInstagram() {
        // Probe with no file: only checks whether a target activity resolves.
        return createInstagramIntent(null, null) != null;
    }

    /**
     * отправляет файл attachment в приложение Инстаграм
     * тип отправляемого сообщения (изображение либо видеоролик) определяется файлом attachment, mime-type которого задан в attachmentMT
     *
     * @param attachment   - объект File, содержащий путь к файлу для отправки
     * @param attachmentMT - mime-type файла для отправки
     * @return true, если отправка приложения была осуществлена успешно
     */
    public static boolean shareFileToInstagram(File attachment, String attachmentMT) {
        Intent intent = createInstagramIntent(attachment, attachmentMT);

        if (intent != null) {
            // True means the activity was started. No result is tracked, and no listener is
            // registered.
            Foundation.startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * отправляет изображение image в приложение Инстаграм
     *
     * @param image - отправляемое изображение
     * @return true, если изображение успешно отправлено в приложение Инстаграм
     */
    public static boolean shareBitmapToInstagram(Bitmap image) {
        if (image == null)
            return false;

        // Writes to the same shared.png as the share dialog, replacing any earlier content.
        File sharedFile = new File(Foundation.getSharedStorage(), "shared.png");
        if (!writeBitmapToFile(image, sharedFile))
            return false;

        return shareFileToInstagram(sharedFile, "image/*");
    }

    /**
     * отправляет изображение, содержащееся в массиве байтов imageData, в приложение Инстаграм
     *
     * @param imageData - массив байтов, содержащий изображение для отправки
     * @return true, если изображение успешно отправлено в приложение Инстаграм
     */
    public static boolean shareImageDataToInstagram(byte[] imageData) {
        // Only null is rejected. An empty array still writes an empty file and proceeds.
        if (imageData == null)
            return false;

        File sharedFile = new File(Foundation.getSharedStorage(), "shared.png");
        if (!writeBytesToFile(imageData, sharedFile))
            return false;

        return shareFileToInstagram(sharedFile, "image/*");
    }

    /**
     * отправляет изображение, содержащееся по пути imagePath, в приложение Инстаграм
     *
     * @param imagePath - путь к файлу с изображением для отправки
     * @return true, если изображение успешно отправлено в приложение Инстаграм
     */
    public static boolean shareImageFileToInstagram(String imagePath) {
        if (imagePath == null)
            return false;

        return shareFileToInstagram(new File(imagePath), "image/*");
    }

    /**
     * отправляет видеоролик videoFile в приложение Инстаграм
     *
     * @param videoFile - путь к видеоролику для отправки
     * @return true, если видеоролик успешно отправлен в приложение Инстаграм
     */
    public static boolean shareVideoFileToInstagram(String videoFile) {
        if (videoFile == null)
            return false;

        return shareFileToInstagram(new File(videoFile), "video/*");
    }
}
