package com.nortania.nobali.utils;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;

/**
 * Static helpers for files, streams, storage sizes and saving an ImageView picture. Most methods
 * report failure by returning false or null instead of throwing.
 */
public class FileUtils {

    /**
     * True for any existing path, file or directory. A null or empty path gives false without
     * touching the file system.
     */
    public static boolean exists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

    /**
     * Like exists, but a directory at the path gives false.
     */
    public static boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.isFile();
    }

    /**
     * 根据路径创建文件夹
     * 
     * @param path
     */
    public static void createPath(String path) {
        // A non-directory at the path is deleted first so mkdirs can put a directory there. An
        // existing directory is left as it is.
        File file = new File(path);
        if (file.exists()) {
            if (!file.isDirectory()) {
                file.delete();
                file.mkdirs();
            }
        } else {
            file.mkdirs();
        }
    }

    /**
     * 根据路径创建文件
     * 
     * @param path
     * @return
     * @throws IOException
     */
    public static File createFile(String path) throws IOException {
        // An existing file is returned untouched with its content kept, and a directory at the
        // path throws IOException. A missing file is created along with any missing parent
        // directories. A path with no parent, such as a bare "a.txt", throws IOException.
        File file = new File(path);
        if (file.exists()) {
            if (file.isFile()) {
                return file;
            } else {
                throw new IOException("cannot create file: " + path);
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null) {
                if (parent.isDirectory() || parent.mkdirs()) {
                    file.createNewFile();
                    return file;
                }
            }
            throw new IOException("cannot create file: " + path);
        }
    }

    /**
     * 根据路径删除文件或者文件夹
     * 
     * @param path
     * @return
     */
    public static boolean deleteFile(String path) {
        // A null or empty path gives false. A path that does not exist counts as deleted and gives
        // true.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return deleteFile(file);
    }

    /**
     * 删除文件或者文件夹
     * 
     * @param file
     * @return
     */
    public static boolean deleteFile(File file) {
        // Directories are emptied depth first, because File.delete only removes an empty
        // directory. Only the final delete decides the result, so a child left behind makes the
        // whole call return false.
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        } else {
            if (file.isFile()) {
                // 如果为文件，则删除
                return file.delete();
            } else if (file.isDirectory()) {
                // 如果为文件夹，则递归删除
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteFile(f);
                }
                return file.delete();
            } else {
                return false;
            }
        }
    }

    /**
     * 使用Reader读取，返回读到的字符串
     * 
     * @param reader
     * @return
     */
    public static StringBuilder readUseReader(Reader reader) {
        return readUseReader(reader, null);
    }

    /**
     * 使用Reader读取，返回读到的字符串
     * 
     * @param reader
     *            读取器
     * @param errorLog
     *            错误日志
     * @return
     */
    public static StringBuilder readUseReader(Reader reader,
            StringBuilder errorLog) {
        // Copies the reader in 1024-char chunks until end of stream, keeping line breaks. On an
        // IOException it returns null and appends the error text to errorLog when one is given.
        // The reader is not closed.
        StringBuilder sb = new StringBuilder();
        // 读取buffer
        char[] buffer = new char[1024];
        // 读取到的长度
        int read = 0;
        try {
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            return sb;
        } catch (IOException e) {
            if (errorLog != null) {
                errorLog.append(e.toString());
            }
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 使用BufferReader读取 <br>
     * 文件每一行之间不包含\n
     * 
     * @param reader
     * @return
     */
    public static StringBuilder readUseBufferReader(Reader reader) {
        return readUseBufferReader(reader, null);
    }

    /**
     * 使用BufferReader读取 <br>
     * 文件每一行之间不包含\n
     * 
     * @param reader
     *            读取器
     * @param errorLog
     *            错误日志
     * @return
     */
    public static StringBuilder readUseBufferReader(Reader reader,
            StringBuilder errorLog) {
        // readLine strips line terminators, so lines are joined with nothing between them: "a\nb"
        // yields "ab". Returns null on an IOException. The reader is not closed.
        BufferedReader bfReader = new BufferedReader(reader);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = bfReader.readLine()) != null) {
                sb.append(line);
            }
            return sb;
        } catch (IOException e) {
            if (errorLog != null) {
                errorLog.append(e);
            }
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 使用Writer写入
     * 
     * @param writer
     * @param content
     * @return
     */
    public static boolean writeUseWriter(Writer writer, String content) {
        return writeUseWriter(writer, content, null);
    }

    /**
     * 使用Writer写入
     * 
     * @param writer
     *            写入器
     * @param content
     *            写入文件内容
     * @param errorLog
     *            错误日志
     * @return
     */
    public static boolean writeUseWriter(Writer writer, String content,
            StringBuilder errorLog) {
        // The writer is closed even after a failed write. An error while closing is appended to
        // errorLog but does not change a true result.
        try {
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            if (errorLog != null) {
                errorLog.append(e + "\n");
            }
            e.printStackTrace();
            return false;
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                if (errorLog != null) {
                    errorLog.append(e);
                }
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * InputStream 读取，OutputStream写入
     * 
     * @param in
     *            读出流
     * @param path
     *            写入流
     * @throws IOException
     */
    public static void writeByteToFile(InputStream in, String path)
            throws IOException {
        // Creates the target file and its parent directories first. An existing file is
        // overwritten from the start.
        writeByteToFile(in, createFile(path));
    }

    /**
     * InputStream 读取，OutputStream写入
     * 
     * @param in
     *            读出流
     * @param file
     *            写入流
     * @throws IOException
     */
    public static void writeByteToFile(InputStream in, File file)
            throws IOException {
        writeByteToFile(in, new FileOutputStream(file));
    }

    /**
     * InputStream 读取，OutputStream写入
     * 
     * @param in
     *            读出流
     * @param out
     *            写入流
     * @throws IOException
     */
    public static void writeByteToFile(InputStream in, OutputStream out)
            throws IOException {
        // Copies in 1000-byte chunks until read returns 0 or -1. Both streams are closed here,
        // also when copying fails, so callers must not reuse them.
        int byteRead;
        byte[] buf = new byte[1000];
        try {
            while ((byteRead = in.read(buf, 0, 1000)) > 0) {
                out.write(buf, 0, byteRead);
            }
            out.flush();
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }

    /**
     * 读取对象
     * 
     * @param path
     * @return 返回读取到的对象
     */
    public static Object readObject(String path) {
        return readObject(path, null);
    }

    /**
     * 读取对象
     * 
     * @param path
     *            文件路径
     * @param errorLog
     *            错误日志
     * @return
     */
    public static Object readObject(String path, StringBuilder errorLog) {
        // Any Throwable, including a class that cannot be found during deserialisation, gives
        // null. A path that is not a file gives null with no error logged. A stored null also
        // reads back as null, so null alone does not mean failure.
        File source = new File(path);
        if (source.isFile()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(source));
                return ois.readObject();
            } catch (Throwable e) {
                if (errorLog != null) {
                    errorLog.append(e + "\n");
                }
                e.printStackTrace();
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        if (errorLog != null) {
                            errorLog.append(e + "\n");
                        }
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 写入对象到文件
     * 
     * @param path
     * @param obj
     * @return
     */
    public static boolean writeObject(String path, Object obj) {
        return writeObject(path, obj, null);
    }

    /**
     * 写入对象到文件
     * 
     * @param path
     *            文件路径
     * @param obj
     *            需要写入文件的对象
     * @param errorLog
     *            错误日志
     * @return
     */
    public static boolean writeObject(String path, Object obj,
            StringBuilder errorLog) {
        // Only Serializable objects are written. Null or any other object gives false without
        // touching the file. The target file is created with its parents and then overwritten; a
        // path that createFile can't create gives false.
        if (obj instanceof Serializable) {
            ObjectOutputStream oos = null;
            try {
                File file = createFile(path);
                oos = new ObjectOutputStream(
                        new FileOutputStream(file));
                oos.writeObject(obj);
                oos.flush();
                oos.close();
                return true;
            } catch (IOException e) {
                if (errorLog != null) {
                    errorLog.append(e + "\n");
                }
                e.printStackTrace();
                return false;
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * 将源路径的文件复制到目标路径下
     * 
     * @param sourcePath
     * @param targetPath
     * @return
     */
    public static boolean copy(String sourcePath, String targetPath) {
        // The source stream is handed to writeByteToFile, which closes it once copying starts; it
        // is closed here too when the target cannot be created or opened.
        try (FileInputStream in = new FileInputStream(sourcePath)) {
            writeByteToFile(in, targetPath);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * 获得手机内部存储空间的可用大小
     * 
     * @return 大小为Byte。
     */
    public static long getAvailableInternalMemorySize() {
        // 取得手机内部存储空间路径
        File path = Environment.getDataDirectory();
        // Free bytes on the data partition are the blocks available to apps times the block size,
        // e.g. 4096 * 1,000,000 = 4,096,000,000. The Long variants of StatFs need API level 18.
        StatFs stat = new StatFs(path.getPath());

        // 获得每个block的SIZE
        long blockSize = stat.getBlockSizeLong();

        // 获取当前可用的存储空间
        long availableBlocks = stat.getAvailableBlocksLong();

        return blockSize * availableBlocks;
    }
    
    /**
     * 获得手机内部存储空间的总大小
     *
     * @return 大小为Byte。
     */
    public static long getTotalInternalMemorySize() {
        // Total size of the data partition in bytes, including space already in use.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        // 获取每个block的大小
        long blockSize = stat.getBlockSizeLong();

        // 获取block总数
        long totalBlocks = stat.getBlockCountLong();

        return totalBlocks * blockSize;
    }
    
    /**
     * 判断sdcard是否已挂载
     * 
     * @return
     */
    public static boolean externalMemoryAvailable() {
        // True only when the state is exactly MEDIA_MOUNTED, so a read-only mount gives false.
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    } 

    /**
     * 获得sdcard剩余空间
     * 
     * @return
     */
    public static HashMap<String, Object> getAvailableExternalMemory() {
        // Returns an empty map when storage is not mounted, so callers must handle missing keys.
        // Otherwise current_memory holds the free space in GiB with two decimals, e.g. 3.5 *
        // 1024^3 bytes gives "3.50". has_enough_memory is true only above 2.0 GiB.
        HashMap<String, Object> memory = new HashMap<>();
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            double blockSize = stat.getBlockSizeLong();
            double availableBlocks = stat.getAvailableBlocksLong();
            // The divisor 1024*1024*1024 is 1,073,741,824, which still fits in an int. Using
            // doubles lets the result keep its fraction.
            double freeGiB = (availableBlocks * blockSize) / (1024 * 1024 * 1024);

            // String.format uses the default locale, so the separator may be a comma. The 2.0 test
            // below uses freeGiB, not this string.
            memory.put("current_memory", String.format("%.2f", freeGiB));
            if (freeGiB > 2.0) { // 剩余空间大于2G
                memory.put("has_enough_memory", true);
            } else {
                memory.put("has_enough_memory", false);
            }

            LogUtils.d("memory " ,String.format("%.2f", freeGiB));
        }
        return memory;
    }
    
    /**
     * 
     * <p>
     * Description:获得sdcard总大小
     * 
     * @return
     */
    public static long getTotalExternalMemorySize() {
        // Size of external storage in bytes, or -1 when it is not mounted.
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return totalBlocks * blockSize;
        }
        return -1;
    }
    
    /**
     * 保存jpg图片到相册
     *
     */
    public static boolean SaveJpg(ImageView imageView) {
        // Inserts an empty JPEG entry into the shared image store, then writes the bitmap into it
        // at quality 100. The drawable must be a BitmapDrawable, because any other type throws
        // ClassCastException, which this method does not catch.
        try {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                return false;
            }
            ContentValues values=new ContentValues();
            values.put(MediaStore.MediaColumns.MIME_TYPE,"image/jpeg");
            Uri fileUri = imageView.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
            // A null Uri means the insert failed, so nothing is written.
            if (fileUri == null){
                LogUtils.e("1111","fileUri == null");
                return false;
            }
            OutputStream out = imageView.getContext().getContentResolver().openOutputStream(fileUri);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // Announces the new picture so gallery apps can show it.
            imageView.getContext().sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", fileUri));
            LogUtils.e("1111", "保存图片到相册完毕...");
            return true;
        } catch (IOException e) {
            LogUtils.e("1111",e.getMessage());
            return false;
        }
    }
    
}
