/*
 * Represents one printable file and its derived thumbnail and preview images on disk. A document
 * is created in one of three ways. It can be streamed in chunks to a cache-dir file with write and
 * then closeWrite, written at once from a byte buffer into the cache dir, or referenced by a
 * source path and later copied by copyFile into the working dir as "<uuid>.<extension>". A
 * one-permit semaphore guards the _file reference, and lockForPrinting holds it so copy, delete,
 * size and path lookups wait until unlockFromPrinting. The image paths are guarded by the object
 * monitor instead. Copy and delete run on the shared task executor.
 */
package com.pelsatia.publishermobile.models;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.pelsatia.publishermobile.helpers.ResHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class Document extends ModelItem {

    /**
     * Suffixes include the dot; for example, a thumbnail is stored as "<uuid>.thumbnail" in the
     * working dir.
     */
    private static final String _thumbnailExt = ".thumbnail";
    private static final String _previewExt = ".preview";
    /**
     * The static dirs are shared by all documents. setCacheDir must run before the streaming and
     * byte-buffer constructors, and setWorkingDir before copyFile and the image methods. With a
     * null parent, java.io.File uses the child path on its own.
     */
    private static File _cacheDir;
    private static File _workingDir;

    private UUID _docId;
    private String _previewPath = null;
    private String _thumbnailPath = null;
    private String _originalPath;
    /**
     * Has one permit and is not reentrant: a thread that called lockForPrinting blocks if it then
     * calls getPrintingPath, getSize or getAbsolutePath before unlocking.
     */
    private Semaphore _fileMutex = new Semaphore(1);
    private String _name;
    private FileType _fileType;
    private String _extension = null;
    private File _file;
    /**
     * True only after the streaming constructor opened its stream; closeWrite clears it, and write
     * ignores calls while it is false.
     */
    private boolean _canAppend = false;
    private FileOutputStream _outStream = null;
    private Date createDate;


    public Document(String documentPath, boolean appendFlag) {
        try {
            _docId = UUID.randomUUID();
            // The name is the path up to the last dot and the extension is the text after it:
            // "scan.pdf" gives "scan" and "pdf". A path without a dot makes substring(0, -1)
            // throw; the exception is caught below, and _canAppend stays false, so write does
            // nothing.
            _name = documentPath.substring(0, documentPath.lastIndexOf("."));
            _fileType = FileType.getType(documentPath);
            _extension = documentPath.substring(documentPath.lastIndexOf(".") + 1);
            _file = new File(_cacheDir, documentPath);
            // Opened in append mode, so an existing file keeps its content and new chunks go after
            // it.
            _outStream = new FileOutputStream(_file, true);
            _originalPath = _file.getAbsolutePath();
            _canAppend = true;
        } catch (Exception ex) {
            Log.e("Exception in Document constructor: ", ex.getMessage());
        }
    }

    public Document(String documentPath) {
        this(documentPath, UUID.randomUUID());
    }

    public Document(String documentPath, UUID id) {
        _originalPath = documentPath;
        File file = new File(_originalPath);
        // Unlike the other constructors, this name keeps the extension: "/x/scan.pdf" gives
        // "scan.pdf". No stream is opened, and _file stays null until copyFile or getFile sets it.
        _name = file.getName();
        _docId = id;
        _fileType = FileType.getType(documentPath);
        try {
            URL url = file.toURI().toURL();
            // Android's MimeTypeMap takes the extension from the file URL; if the URL conversion
            // fails, the extension stays null.
            _extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
        } catch (MalformedURLException e) {
            Log.e("cannot convert path to url", e.getMessage());
        }
    }

    public Document(ByteArrayOutputStream data, String documentPath) {
        this(data, documentPath, UUID.randomUUID());
    }

    private Document(ByteArrayOutputStream data, String documentPath, UUID id) {
        try {
            _docId = id;
            _name = documentPath.substring(0, documentPath.lastIndexOf("."));
            _fileType = FileType.getType(documentPath);
            _extension = documentPath.substring(documentPath.lastIndexOf(".") + 1);
            _file = new File(_cacheDir, documentPath);
            // Opened without append, so an existing file of the same name is overwritten.
            FileOutputStream fileOutStream = new FileOutputStream(_file, false);
            data.writeTo(fileOutStream);
            fileOutStream.flush();
            // The caller's buffer is emptied by reset once its bytes are on disk.
            data.reset();
            data.close();
            fileOutStream.close();
            _originalPath = _file.getAbsolutePath();
        } catch (Exception ex) {
            Log.e("Exception in Document constructor: ", ex.getMessage());
        }
    }

    public static void setWorkingDir(File workingDir) {
        _workingDir = workingDir;
    }

    public static void setCacheDir(File cacheDir) {
        _cacheDir = cacheDir;
    }

    public static final void deleteAllImageFiles() {
        // Every entry needs a leading dot to match, because each file's extension is compared with
        // a dot in front.
        List<String> imageExtensionList = new ArrayList<String>(10);
        imageExtensionList.addAll(ResHelper._selectableExtensions);
        imageExtensionList.add(_previewExt);
        imageExtensionList.add(_thumbnailExt);

        if (_workingDir != null && _workingDir.isDirectory()) {
            for(final File f : _workingDir.listFiles()) {
                // The split uses an escaped regex dot, and the last piece is taken as the
                // extension: ".../abc.preview" gives "preview", which becomes ".preview" and
                // matches. Matching is case-sensitive.
                String[] parts = f.getAbsolutePath().split("\\.");
                if (imageExtensionList.contains("." + parts[parts.length - 1])) {
                    Runnable deleteTask = new Runnable() {
                        @Override
                        public void run() {
                            f.delete();
                        }
                    };
                    // Each deletion is queued on the executor, so the method returns before the
                    // files are gone.
                    ResHelper.getTaskExecutor().submit(deleteTask);
                }
            }
        }
    }

    /**
     * Synchronized so that chunks from different threads cannot interleave within one buffer.
     */
    public synchronized void write(byte[] buffer) {
        if (!_canAppend)
            return;
        try {
            _outStream.write(buffer);
        } catch (Exception ex) {
            Log.e("Exception in Document write: ", ex.getMessage());
        }
    }

    public synchronized void closeWrite() {
        try {
            // The flag is cleared before flushing, so later write calls are dropped even if flush
            // or close throws.
            _canAppend = false;
            _outStream.flush();
            _outStream.close();
        } catch (Exception ex) {
            Log.e("Exception in Document close: ", ex.getMessage());
        }
    }

    public UUID getId() {
        return _docId;
    }

    public FileType getFileType() {
        return _fileType;
    }

    public String getExtension() {
        return _extension;
    }

    /**
     * Returns null while no file has been set.
     */
    public String getAbsolutePath() {
        String result = null;
        try {
            _fileMutex.acquire();
            if (_file != null) {
                result = _file.getAbsolutePath();
            }
        } catch (InterruptedException e) {
            Log.e("Cannot aquire mutex for file path", e.getMessage());
        } catch (Exception e) {
            Log.e("Cannot get absolute path", e.getMessage());
        } finally {
            _fileMutex.release();
        }
        return result;
    }

    /**
     * Runs later on the executor. The file is deleted under the semaphore, then the images under
     * the object monitor that the image path methods use.
     */
    public void delete() {
        Runnable deleteTask = new Runnable() {
            @Override
            public void run() {
                try {
                    _fileMutex.acquire();
                    if (_file != null) {
                        _file.delete();
                        Log.i("deleted " + _name + " file: ", _file.getAbsolutePath());
                    }
                } catch (InterruptedException e) {
                    Log.e("Cannot aquire mutex for document file delete", e.getMessage());
                } finally {
                    _fileMutex.release();
                }

                synchronized (Document.this) {
                    if (_thumbnailPath != null) {
                        new File(_thumbnailPath).delete();
                        Log.i("deleted " + _name + " thumbnail: ", _thumbnailPath);
                    }
                    if (_previewPath != null) {
                        new File(_previewPath).delete();
                        Log.i("deleted " + _name + " preview: ", _previewPath);
                    }
                }
            }
        };

        ResHelper.getTaskExecutor().submit(deleteTask);
    }

    /**
     * Holds the only permit until unlockFromPrinting, so every other semaphore user waits; calls
     * must be paired.
     */
    public void lockForPrinting() {
        try {
            _fileMutex.acquire();
        } catch (InterruptedException e) {
            Log.e("Cannot aquire mutex for printing", e.getMessage());
        }
    }

    public void unlockFromPrinting() {
        _fileMutex.release();
    }

    public void copyFile() {
        Runnable copyTask = new Runnable() {
            @Override
            public void run() {
                try {
                    _fileMutex.acquire();
                    File sourceFile = new File(_originalPath);
                    String fileName = _docId.toString() + "." + _extension;
                    // From here _file points at the working-dir copy "<uuid>.<ext>", so
                    // getPrintingPath and getSize report the copy.
                    _file = new File(_workingDir, fileName);

                    // An existing copy is kept, so for one id the bytes are copied at most once.
                    if (!_file.exists()) {
                        FileInputStream srcStream = new FileInputStream(sourceFile);
                        FileOutputStream destStream = new FileOutputStream(_file);
                        byte[] buffer = new byte[8 * 1024];
                        int len = 0;

                        // Copies in 8 KB chunks until read returns a non-positive count.
                        while ((len = srcStream.read(buffer)) > 0) {
                            destStream.write(buffer, 0, len);
                        }
                        srcStream.close();
                        destStream.close();
                    } else {
                        Log.i(this.toString(), " file copied already");
                    }
                } catch (IOException ex) {
                    Log.e("file not copied", ex.getMessage());
                } catch (InterruptedException e) {
                    Log.e("Cannot aquire mutex for document file copy", e.getMessage());
                } catch (Exception e) {
                    Log.e("copyFile exception: ", e.getMessage());
                } finally {
                    _fileMutex.release();
                }
                // Listeners are notified on the executor thread after the semaphore is released,
                // whether or not the copy succeeded.
                notifyPropertiesChanged();
            }
        };
        ResHelper.getTaskExecutor().submit(copyTask);
    }

    public String getThumbnailPath() {
        synchronized (this) {
            // Calls getFile first so _file is set even before any copy; this waits while the
            // document is locked for printing.
            getFile();
            // The path is cached once the file exists. A missing thumbnail returns null, and the
            // next call looks again.
            if (_thumbnailPath == null) {
                String path = _docId.toString() + _thumbnailExt;
                File file = new File(_workingDir, path);
                if (file.exists()) {
                    _thumbnailPath = file.getAbsolutePath();
                } else {
                    return null;
                }
            }
            return _thumbnailPath;
        }
    }

    public void saveThumbnailBitmap(Bitmap thumb) {
        synchronized (this) {
            try {
                String path = _docId.toString() + _thumbnailExt;
                File file = new File(_workingDir, path);
                // If the file already exists it is reused, and the new bitmap is not written.
                if (!file.exists()) {
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                _thumbnailPath = file.getAbsolutePath();
            } catch (Exception ex) {
                Log.e("cannot create thumbnail file", ex.getMessage());
            }
        }
    }

    public String getPreviewPath() {
        synchronized (this) {
            if (_previewPath == null) {
                String path = _docId.toString() + _previewExt;
                File file = new File(_workingDir, path);
                if (file.exists()) {
                    _previewPath = file.getAbsolutePath();
                } else {
                    return null;
                }
            }
            return _previewPath;
        }
    }

    /**
     * Returns the bare file name "<uuid>.preview", relative to the working dir, while _previewPath
     * stores the absolute path. Returns null if saving throws.
     */
    public String savePreviewBitmap(Bitmap preview) {
        synchronized (this) {
            String path = null;
            try {
                path = _docId.toString() + _previewExt;
                File file = new File(_workingDir, path);
                if (!file.exists()) {
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    preview.compress(Bitmap.CompressFormat.PNG, 90, out);
                }
                _previewPath = file.getAbsolutePath();
            } catch (Exception ex) {
                path = null;
                Log.e("cannot create preview file", ex.getMessage());
            }
            return path;
        }
    }

    /**
     * Returns -1 when no file is set, the path is not a regular file, or the wait for the
     * semaphore is interrupted.
     */
    public long getSize() {
        long result = -1;
        try {
            _fileMutex.acquire();
            if (_file != null && _file.isFile()) {
                result = _file.length();
            }
            _fileMutex.release();
        } catch (InterruptedException e) {
            Log.e("Cannot aquire mutex for document file size", e.getMessage());
        }
        return result;
    }

    public String getOriginalPath() {
        return _originalPath;
    }

    /**
     * Points _file at the working-dir name "<uuid>.<ext>" without creating or copying anything.
     */
    private void getFile() {
        try {
            _fileMutex.acquire();
            if (_file == null) {
                String filename = _docId.toString() + "." + _extension;
                _file = new File(_workingDir, filename);
            }
            _fileMutex.release();
        } catch (InterruptedException e) {
            Log.e("could not aquire mutex for getFile", e.getMessage());
        }
    }

    public String getPrintingPath() {
        // Empty string when interrupted while waiting for the mutex, or before the file is set.
        String result = "";
        try {
            _fileMutex.acquire();
            if (_file != null) {
                result = _file.getAbsolutePath();
            }
            _fileMutex.release();
        } catch (InterruptedException e) {
            Log.e("could not aquire mutex for getPrintingPath", e.getMessage());
        }
        return result;
    }

    public String getName() {
        return _name;
    }

    /**
     * _file must be set by a constructor, copyFile or getFile, or this throws
     * NullPointerException.
     */
    public String getAbsoluteFileParent() {
        return _file.getParent();
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date date) {
        this.createDate = date;
    }

    public static enum FileType {
        None,
        Bitmap,
        Jpeg,
        Png,
        Pdf,
        Tiff;

        public static FileType getType(String fileName) {
            // Lowercasing with Locale.US keeps matching independent of the device locale;
            // "photo.JPEG" gives Jpeg, while "scan.gif" falls through to None.
            if (fileName.toLowerCase(Locale.US).endsWith(".jpg")
                    || fileName.toLowerCase(Locale.US).endsWith(".jpeg")) {
                return FileType.Jpeg;
            } else if (fileName.toLowerCase(Locale.US).endsWith(".png")) {
                return FileType.Png;
            } else if (fileName.toLowerCase(Locale.US).endsWith(".bmp")) {
                return FileType.Bitmap;
            } else if (fileName.toLowerCase(Locale.US).endsWith(".pdf")) {
                return FileType.Pdf;
            } else if (fileName.toLowerCase(Locale.US).endsWith(".tiff")
                    || fileName.toLowerCase(Locale.US).endsWith(".tif")) {
                return FileType.Tiff;
            }
            return FileType.None;
        }
    }
}
