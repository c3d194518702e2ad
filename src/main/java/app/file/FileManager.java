/*
 * Static file helpers that read and write whole files as text, copy single files, delete folder
 * trees, pack files and folders into a zip and unpack one, and clear working folders.
 * deleteStageFilePath builds every path it touches from the static folder fields, so rootDir,
 * logDir and exportDir must be assigned before it runs. zipFiles opens one output stream and feeds
 * each item through the recursive addFileToZip. unzipFile screens each entry name and passes
 * accepted entries to unzipEntry, which checks the resolved path and writes the data.
 * readFileString, writeFile and deleteStageFilePath log failures and return null or false, while
 * the zip methods pass IOException on to the caller.
 */
package app.file;

import app.logging.UclLog;

import com.blankj.utilcode.util.CleanUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 文件操作管理类
 */
public class FileManager {
    /**
     * Base folder for per-stage folders. deleteStageFilePath joins it as rootDir + "/" + stageId,
     * and a full clean empties it. It is null until a caller assigns it.
     */
    public static String rootDir;
    public static String tempDir;
    public static String cacheDir;
    /**
     * Log folder pruned by a full clean. Each file is deleted unless its name ends with today's
     * yyyy_MM_dd.txt or with logCache, and each subfolder is emptied.
     */
    public static String logDir;
    /**
     * Emptied during a full clean without a stage id. Its result does not affect the value
     * returned.
     */
    public static String exportDir;

    /**
     * Reads the file in 1024-byte chunks into a byte buffer, then decodes it with the platform
     * default charset through ByteArrayOutputStream.toString(). It returns null when the file
     * cannot be opened or a read fails, after logging the file name.
     */
    public static String readFileString(String fileName) {
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        FileInputStream fis = null;
        try {
             fis = new FileInputStream(fileName);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                sb.write(buffer, 0, len);
            }
            fis.close();
            return sb.toString();
        } catch (FileNotFoundException e) {
            UclLog.error("FileManager", "[readFileString] error:" + fileName);
            e.printStackTrace();
        } catch (IOException e) {
            UclLog.error("FileManager", "[readFileString] error2:" + fileName);
            e.printStackTrace();
        } finally {
            if(fis!=null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after one of the caught exceptions.
        return null;
    }

    /**
     * 复制文件
     */
    public static void copyFile(File sourceFile, File targetFile, Boolean override) {

        // Returns without copying and without any signal when the source is missing, is not a
        // regular file or cannot be read, or when the target exists and override is false.
        if( sourceFile.exists() == false ) {
            return;
        }
        if( sourceFile.isFile() == false ) {
            return;
        }
        if( sourceFile.canRead() == false ) {
            return;
        }
        // Missing parent folders are created before the override check, so they are created even
        // when the copy is then skipped because the target exists.
        if( targetFile.getParentFile().exists() == false ) {
            targetFile.getParentFile().mkdirs();
        }
        if( targetFile.exists() == true && override == false ) {
            return;
        }
        if( targetFile.exists() == true && override == true ) {
            // With override, the existing target is removed and then recreated by the
            // FileOutputStream below.
            targetFile.delete();
        }

        // try-with-resources closes both streams. IO errors are printed and swallowed, so a failed
        // copy can leave a partial target with no signal to the caller.
        try (FileInputStream fis = new FileInputStream( sourceFile );
             FileOutputStream fos = new FileOutputStream( targetFile )) {

            byte[] buffer = new byte[1024] ;
            int len = 0 ;
            while( (len = fis.read( buffer )) > 0 ) {
                fos.write( buffer, 0, len );
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断目录不存在时，创建目录
     */
    public static boolean createDir(File file) {
        // True when the path is already a directory or mkdirs succeeds; false when a plain file
        // occupies the path or creation fails.
        return FileUtils.createOrExistsDir(file);
    }

    /**
     * 删除目录（包括目录下的所有文件）
     */
    public static void deleteDir(File file) {
        // Works depth-first: files are deleted and subfolders are recursed into before the folder
        // itself, because File.delete removes only an empty directory. A missing path or a plain
        // file passed in is left untouched.
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    }else if (f.isDirectory()) {
                        deleteDir(f);
                    }
                }
                // If any child could not be removed, this delete fails silently and the folder
                // stays.
                file.delete();
            }
        }
    }

    /**
     * 压缩文件
     */
    public static void zipFiles(Collection<File> resFileList, File zipFile) throws IOException {
        // Opens the target with FileOutputStream, which overwrites an existing archive. A 1 MiB
        // buffer sits under the ZipOutputStream. Closing the ZipOutputStream in finally writes the
        // archive's closing records and closes the file, even when adding an item throws.
        ZipOutputStream zipout = null;
        try {
            zipout = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(zipFile), 1024 * 1024));
            // Each item goes in at the archive's top level, under its own name. Two items with the
            // same name produce the same entry name, which ZipOutputStream rejects with a
            // ZipException.
            for (File resFile : resFileList) {
                addFileToZip(resFile, zipout, "");
            }
        } finally {
            if (zipout != null) {
                zipout.close();
            }
        }
    }

    /**
     * 将文件或目录（递归）写入zip
     */
    public static void addFileToZip(File resFile, ZipOutputStream zipout, String rootpath)
            throws IOException {
        // The entry name is the parent path, then File.separator, then this item's name. At top
        // level, where rootpath is blank, it is the bare name. Example: folder "logs" holding
        // "a.txt" gives the entry "logs/a.txt" when the separator is "/".
        rootpath = rootpath + (rootpath.trim().length() == 0 ? "" : File.separator) + resFile.getName();
        BufferedInputStream bis = null;
        try{
            // Folders get no entry of their own, only their files do, so an empty folder leaves
            // nothing in the archive.
            if (resFile.isDirectory()) {
                File[] fileList = resFile.listFiles();
                for (File file : fileList) {
                    addFileToZip(file, zipout, rootpath);
                }
            } else {
                byte[] buffer = new byte[1024*1024];
                bis = new BufferedInputStream(new FileInputStream(resFile), 1024*1024);
                // putNextEntry must come before the data writes. closeEntry at the end finishes
                // the entry so the next putNextEntry starts a new one.
                zipout.putNextEntry(new ZipEntry(rootpath));

                int len;
                while ((len = bis.read(buffer)) != -1) {
                    zipout.write(buffer, 0, len);
                }
                bis.close();

                zipout.flush();
                zipout.closeEntry();
            }
        }finally {
            if(bis!=null)
               bis.close();
        }
    }

    /**
     * 解压zip到指定的路径
     */
    public static List<File> unzipFile(File zipFile, File outputDirectory, String filePattern)
            throws IOException {

        // Returns the extracted files in archive order. It stops at the first entry whose name
        // contains "../" or that unzipEntry refuses, and returns what was extracted so far without
        // throwing.
        List<File> files = new ArrayList<>();
        ZipFile zipIn = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zipIn.entries();
            ZipEntry entry;
            String filename;
            // A null, empty or whitespace-only pattern extracts every entry. Otherwise only names
            // containing the pattern as a substring are extracted, so ".txt" matches both
            // "a/b.txt" and "x.txt.bak".
            if (StringUtils.isSpace(filePattern)) {
                while (entries.hasMoreElements()) {
                    entry = entries.nextElement();
                    filename = entry.getName();
                    // This test looks at the raw name only. unzipEntry also checks the canonical
                    // path, which catches names that resolve outside the folder by other means.
                    if (filename.contains("../")) {
                        UclLog.error("ZipUtils", "it's dangerous!");
                        return files;
                    }
                    if (!unzipEntry(outputDirectory, files, zipIn, entry)) return files;
                }
            } else {
                while (entries.hasMoreElements()) {
                    entry = entries.nextElement();
                    filename = entry.getName();
                    if (filename.contains("../")) {
                        UclLog.error("ZipUtils", "it's dangerous!");
                        return files;
                    }
                    // unzipEntry runs only for matching names, because && short-circuits. Skipped
                    // entries cannot end the loop early.
                    if (filename.contains(filePattern) && !unzipEntry(outputDirectory, files, zipIn, entry))
                        return files;
                }
            }
        } finally {
            // 关闭来源zip
            zipIn.close();
        }
        return files;
    }

    /**
     * Accepts the entry only if its canonical path equals the output folder or starts with the
     * folder path plus a separator. The added separator stops a sibling such as "/out2" from
     * passing a prefix test against "/out". Returns false when the entry is refused or a folder
     * cannot be created, and true once the data is written.
     */
    public static boolean unzipEntry(File outputDirectory, List<File> files, ZipFile zipIn, ZipEntry entry) throws IOException {
        File entryFile = new File(outputDirectory, entry.getName());
        String basePath = outputDirectory.getCanonicalPath();
        String entryPath = entryFile.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
            UclLog.error("ZipUtils", "it's dangerous!");
            return false;
        }
        // The file is recorded before it is created, so when folder creation or a write fails, the
        // list still holds this entry.
        files.add(entryFile);
        if (entry.isDirectory()) {
            return FileUtils.createOrExistsDir(entryFile);
        } else {
            InputStream in = null;
            OutputStream out = null;
            // FileOutputStream does not create the parent folder, and an archive need not hold
            // directory entries (zipFiles writes none).
            if (!FileUtils.createOrExistsDir(entryFile.getParentFile())) return false;
            try {
                in = new BufferedInputStream(zipIn.getInputStream(entry));
                // FileOutputStream overwrites any existing file at the path.
                out = new BufferedOutputStream(new FileOutputStream(entryFile));
                // Copies in 2048-byte chunks. Both streams are closed in finally, so an
                // IOException reaches the caller after cleanup.
                byte buffer[] = new byte[2048];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                if (in != null)
                    in.close();
                if(out!=null)
                    out.close();
            }
            return true;
        }
    }

    /**
     * 删除机器上的某个关联动作的路径或者全部关联动作的路径
     */
    public static boolean deleteStageFilePath(String stageId, String cleanType) {
        // After validating cleanType, picks one of four cleanups. With a stageId, "all" empties
        // rootDir/stageId and "business" empties rootDir/stageId/scans. Without one, "all" prunes
        // logDir, then empties exportDir and rootDir, while "business" empties the scans folder
        // inside each child folder of rootDir.
        UclLog.debug("FileManager", "[deleteStageFilePath] stageId=" + stageId + ",cleanType=" + cleanType);

        // cleanType "all" : 删除根路径下所与下面所有文件及所有子路径
        //          "business": 删除根路径下某个关联动作的所有文件及子路径
        if ((!"all".equals(cleanType)) && (!"business".equals(cleanType)))
        {
            UclLog.error("FileManager","[deleteStageFilePath] cleanType is WRONG");
            return false;
        }

        // "all" accepts a null stageId and cleans the whole root; "business" needs one.
        if (("business".equals(cleanType)) && (null == stageId))
        {
            UclLog.error("FileManager", "[deleteStageFilePath] cleanType is business,but haven't found stageId");
            return false;
        }

        boolean del_all = "all".equals(cleanType);

        String stagePath = null;

        boolean have_bsid = false;
        if (null != stageId)
        {
            have_bsid = true;
        }
        if (have_bsid) {
            // 清理某个关联动作条码的相关数据及文件
            stagePath = rootDir + "/" + stageId;
            String imgsPath = stagePath+"/scans";

            // 检查stagePath是否存在，如果不存在，则直接返回
            if (FileUtils.isFileExists(stagePath) == false)
            {
                UclLog.error("FileManager","[deleteStageFilePath] stagePath not exist:" + stagePath);
                return false;
            }

            if (del_all)
            {
                // CleanUtils.cleanCustomDir deletes the folder's contents and keeps the folder
                // itself.
                return CleanUtils.cleanCustomDir(stagePath);
            }
            else
            {
                return CleanUtils.cleanCustomDir(imgsPath);
            }
        }
        else
        {
            // 清理整个根路径下的所有数据和文件
            if (del_all) {

                // 清理日志目录，保留当天的日志和logCache
                File logFile=new File(logDir);
                if (logFile.exists()){
                    File[] childFiles = logFile.listFiles();
                    UclLog.info("FileManager","[cleanMobileLogs] size:" + childFiles.length);
                    for (File childFile : childFiles) {
                        UclLog.info("FileManager","[cleanMobileLogs] getPath:" + childFile.getPath());

                        if (childFile.isDirectory())
                            CleanUtils.cleanCustomDir(childFile.getPath());
                        else
                        {

                           // Rebuilt for each file from the current date. Because the test below
                           // uses endsWith, a name with any prefix before that date part is also
                           // kept.
                           String logName=new SimpleDateFormat("yyyy_MM_dd").format(new Date())+".txt";
                           UclLog.info("FileManager","[cleanMobileLogs] logName:" + logName);
                           if(!childFile.getName().endsWith(logName)&&!childFile.getName().endsWith("logCache"))
                               childFile.delete();
                        }
                    }
                }
                CleanUtils.cleanCustomDir(exportDir);
                // Only the rootDir result is returned. The results of the log pruning and the
                // exportDir clean are discarded.
                return CleanUtils.cleanCustomDir(rootDir);
            }
            else
            {
                File rootFile = new File(rootDir);
                File[] childFileList = rootFile.listFiles();
                for (File childFile : childFileList) {
                    if(childFile.isDirectory())
                        CleanUtils.cleanCustomDir(childFile.getPath()+"/scans");
                }
                // Returns true whatever each scans clean returned.
                return true;
            }
        }
    }


    /**
     * 生成文件
     * @param contents 文件内容
     * @param filePath 文件路径
     */
    public static boolean writeFile(String contents, String filePath) {
        // Creates or overwrites the file with the string encoded in the platform default charset.
        // A missing parent folder makes FileOutputStream throw. Any exception, including one from
        // a null contents, is logged and yields false.
        FileOutputStream fos=null;
        try {
            fos = new FileOutputStream(filePath);
            fos.write(contents.getBytes());
            fos.flush();
            return true;
        }catch (Exception e){
            UclLog.error("FileManager", "[writeFile] error:" + filePath);
            e.printStackTrace();
        }finally {
            if(fos!=null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
