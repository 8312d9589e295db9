/*
 * Static file-system helpers for an Android app: building a per-package folder on external
 * storage, creating folders and files, copying, renaming, listing a folder and writing or reading
 * whole text files. Most methods report failure by returning false and writing to the log rather
 * than throwing, and getContentFromFile returns null when the file cannot be opened. The create
 * methods chain: createFile(File) goes to createFile(String, String), which calls createDir(File)
 * for a missing parent. The text read and write methods share no state and can be called in any
 * order.
 */
package velvirio.cn.sc_base;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class SCFileUtils {
    private static final String TAG = "SCFileUtils";

    /**
     * 创建文件夹
     * @param mContext
     * @return 文件路径
     */
    public static String bindAppPacketToPath(Context mContext){
        File rootPathFile = null;
        //1.判断内存卡是否存在
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            // rootPathFile is still null at this point, so an unmounted card always gives null.
            return rootPathFile != null ? rootPathFile.getAbsolutePath() : null;
        }
        //2.获取内存文件路径
        rootPathFile = Environment.getExternalStorageDirectory();

        if (rootPathFile == null) {
            return null;
        }
        // Builds <external root>/velvirio/<package name>. mkdir needs its parent to exist, so each
        // level is made in its own step.
        File sRootPath = new File(rootPathFile + File.separator + "velvirio");
        if(!sRootPath.exists()){
            if(!sRootPath.mkdir()){
                return null;
            }
        }
        // The package name makes the folder different for each app, e.g. <root>/velvirio/<package
        // name>.
        File sCurrRootPath = new File(sRootPath + File.separator + mContext.getPackageName());
        if(!sCurrRootPath.exists()){
            if(!sCurrRootPath.mkdir()){
                return null;
            }
        }
        return sCurrRootPath.getAbsolutePath();
    }

    /**
     * 创建文件夹
     * @param path
     * @param name
     * @return
     */
    public static boolean createDir(String path, String name){
        // File(path, name) joins the two parts, so the name may itself hold sub-folders.
        return createDir(new File(path, name));
    }

    /**
     * 立即创建文件夹
     * @param file
     * @return
     */
    public static boolean createDir(File file){
       // mkdirs also makes missing parents; an existing path counts as success whether it is a
       // folder or a file.
       if (!file.exists()){
           return file.mkdirs();
       } else {
           Log.w(TAG,"dir exits. name "+file.getAbsolutePath());
           return true;
       }
    }

    /**
     * 立即创建文件
     * @param path
     * @param name
     * @return
     */
    public static boolean createFile(String path, String name){
       File file = new File(path, name);
       if (!file.getParentFile().exists()){//文件夹不存在
            if (!createDir(file.getParentFile())){
                return false;
            }
       }
       // An existing file is left untouched and reported as success, so repeat calls are harmless.
       if (!file.exists()){
           try {
               return file.createNewFile();
           } catch (IOException e) {
               Log.e(TAG,e.getMessage());
               e.printStackTrace();
               return false;
           }
       } else {
           Log.w(TAG,"file exits. name "+ path +"/"+name);
           return true;
       }
    }

    public static boolean createFile(File file){
       return createFile(file.getParentFile().getAbsolutePath(), file.getName());
    }

    /**
     * 拷贝文件,重命名
     * @param context
     * @param srcDirPath 需要复制的文件路径
     * @param destDirPath
     * @return  拷贝状态
     */
    public static boolean copyFile(Context context, String srcDirPath, String destDirPath, String fileName, boolean dstFileExitsThenDelete){
        File sourceFile = new File(srcDirPath);
        if(!sourceFile.exists()){
            Log.e(TAG,"file is not exists. name : "+srcDirPath);
            return false;
        }
        if(!sourceFile.isFile()){
            Log.e(TAG,"this is a dir. src path : "+srcDirPath);
            return false;
        }
        File dstFile = new File(destDirPath+ File.separator +fileName);
        // When dstFileExitsThenDelete is false the old file is not deleted here, but
        // FileOutputStream below still truncates and overwrites it.
        if (dstFile.exists()){
            if (dstFileExitsThenDelete){
                Log.i(TAG,"starting delete dst file. path : "+dstFile.getAbsolutePath());
                if (!dstFile.delete()){
                    Log.e(TAG,"delete dst file failed. path : "+dstFile.getAbsolutePath());
                    return false;
                }else {
                    Log.i(TAG,"delete dst file success");
                }
            }
        } else {
            // Parent folders are only made when the destination is new; if it existed, its folder
            // already exists.
            if (!dstFile.getParentFile().exists()){//文件夹不存在
                if (!dstFile.getParentFile().mkdirs()){
                    Log.e(TAG,"failed to create destFile. path : "+dstFile.getAbsolutePath());
                    return false;
                }
            }
        }

        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(dstFile);
            // read may return fewer bytes than the buffer, so only length bytes are written; a
            // 2,500-byte file might arrive as 1024, 1024 and 452, then -1.
            byte[] bytes = new byte[1024];
            int length;
            while ((length = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, length);
            }
            // The finally block still closes both streams before this true is returned.
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            // 读写失败，拷贝失败
        } finally{
            try {
                if(outputStream!=null){
                    outputStream.close();
                }
                if (inputStream!=null){
                    inputStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after either caught exception; a partly written destination file is left on
        // disk.
        return false;
    }

    public static boolean reNameFile(Context context, String sourcefilePath, String newName) {
        File sourceFile = new File(sourcefilePath);
        // newName in the same directory as the source.
        File targetFile = new File(sourceFile.getParent()+File.separator+newName);//重命名后的文件
        if(!sourceFile.exists()||!sourceFile.isFile()){
            Log.e(TAG,"renameFile  failed because file not exist or is not aFile");
            return false;
        }else {
            // Renaming never replaces an existing file; renameTo's own false result covers other
            // failures.
            if (targetFile.exists()){
                Log.e(TAG,"dstFile is exist" );
                return false;
            } else {
                return sourceFile.renameTo(targetFile);
            }
        }
    }

    /**
     * 获取所有文件
     * @param context
     * @param files
     * @param fileDirPath 文件路径
     * @return
     */
   public static boolean getCurrentDirFiles(Context context, ArrayList<File> files, String fileDirPath) {
        //清空集合
        if (files==null){
            Log.e(TAG,"list is null");
            return false;
        }
        // Cleared before any check, so on failure the caller is left with an empty list.
        files.clear();
        File fileDir = new File(fileDirPath);
        // listFiles returns null when the path is not a folder or cannot be read, which the check
        // below treats as failure.
        File[] children = fileDir.listFiles();
        //2.过滤
        if(fileDir.exists() && !fileDir.isFile() && children != null){
            // Any existing path that is not a regular file and can be listed counts as a
            // directory. Only its direct children are added.
            files.addAll(Arrays.asList(children));
            return true;
        }else {
            Log.e(TAG,"fileDir is not a dir" );
            return false;
        }
    }

    /**
     * 向一个文件追加内容
     *
     * @param filePath
     * @param content
     */
    public static void appendContentToFile(String filePath, String content) {
        try {
            // Append mode creates the file if it is missing; try-with-resources closes the writer,
            // and errors are only printed, so the caller cannot tell success from failure.
            try (FileWriter fw = new FileWriter(filePath, true)) {
                fw.write(content);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向一个文件替换内容
     *
     * @param filePath
     * @param content
     */
    public static void overlayContentToFile(String filePath, String content) {
        try {
            // Append set to false truncates any old content before writing.
            try (FileWriter fw = new FileWriter(filePath, false)) {
                fw.write(content);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断某个文件路径文件是否存在
     *
     * @param filepath
     * @return
     */
    public static boolean isExits(String filepath) {
        return new File(filepath).exists();
    }

    /**
     * 判断是文件还是文件夹
     *
     * @param path
     * @return
     */
    public static boolean isFile(String path) {
        return new File(path).isFile();
    }

    /**
     * 根据文件路径读取文件，返回文件内容
     *
     * @param filePath
     * @return
     */
    public static String getContentFromFile(String filePath) {
        String content = "";
        File file = new File(filePath);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Null means the file could not be opened; an empty but readable file gives an empty
        // string instead.
        if (is == null) {
            Log.e(TAG,"failed to get fileInputStream, fileInputStream is null. path : " + filePath);
            return null;
        }else {
            // getString closes its reader, which also closes is; closing a FileInputStream again
            // has no effect.
            content = getString(is);
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    private static String getString(InputStream is) {
        InputStreamReader isr = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the null branch below is not
            // reached in practice.
            isr = new InputStreamReader(is, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (isr == null) {
            Log.e(TAG,"failed to get InputStreamReader, InputStreamReader is null.");
            return null;
        }
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        StringBuilder builder = new StringBuilder("");
        try {
            // readLine drops the line ending, so every line gets a fresh "\n": "a\r\nb" becomes
            // "a\nb\n", and a final newline is added even if the file had none.
            while ((line = br.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            isr.close();
        } catch (IOException e) {
            // On a read error the text read so far is returned, not null.
            e.printStackTrace();
        }
        return builder.toString();
    }
}
