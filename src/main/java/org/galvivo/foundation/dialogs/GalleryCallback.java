package org.galvivo.foundation.dialogs;

/**
 * callback для методов сохранения изображений либо видео в галерею устройства
 */
public interface GalleryCallback {
    /**
     * вызывается после попытки сохранения файла
     *
     * @param result - код результата
     * @param file   - путь к сохраненному файлу
     */
    public void onComplete(int result, String file);
}
