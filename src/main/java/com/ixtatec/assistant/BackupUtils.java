/*
 * Backs up three directories of a sandboxed package into separate zips, choosing files with regex
 * include or exclude lists taken from a JSON rule stored in BoxPrefs. backupSandbox parses that
 * rule with Gson and gathers three include/exclude pairs. It then calls addFilesToZip once for
 * each directory. addFilesToZip walks each tree recursively and asks matchesAnyPattern about each
 * relative path. extractZip unpacks an archive into a target folder when zip4j reports it valid.
 */
package com.ixtatec.assistant;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixtatec.assistant.sdk.bean.ConfigBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

public class BackupUtils {
    /**
     * The first %s takes this app's package name and the second takes the target package, giving a
     * path that ends in a slash.
     */
    private static final String appDataPathFormat =
            Environment.getExternalStorageDirectory() + "/Android/data/%s/sandbox/0/%s/";
    /**
     * Has no %s placeholders, so the two arguments later given to String.format are ignored and
     * the path is used unchanged.
     */
    private static final String sdcardRootPath =
            Environment.getExternalStorageDirectory() + "/sandbox/0/Android/data/";
    public static ZipParameters createZipParameters(){
        ZipParameters parameters = new ZipParameters();
        // In the zip format, method 8 is deflate; level 5 is a middle setting between speed and
        // size.
        parameters.setCompressionMethod(8); // 压缩算法
        parameters.setCompressionLevel(5); // 压缩程度
        return parameters;
    }

    public static void extractZip(String targetPath, String rulePath) throws ZipException {
        ZipFile zArc = new ZipFile(rulePath);
        // An archive that zip4j does not accept is skipped without an exception, and nothing is
        // extracted.
        if (zArc.isValidZipFile()) {
            zArc.extractAll(targetPath);
        }
    }

    /**
     * 按包含或排除规则，把目录下的文件递归加入ZipFile
     */
    private static void addFilesToZip(String basePath, String includePath, String path, ZipFile zipArchive,
                                      ZipParameters zipParameters, String packageName,
                                      List<String> includeRule, List<String> excludeRule) throws Exception {
        // Exactly one list must be non-empty: exclude mode or include mode. When both are empty or
        // both are non-empty, neither branch runs and nothing is added.
        if (includeRule.isEmpty() && !excludeRule.isEmpty()) {
            // path is relative to basePath, which ends in a separator, and an empty path stands
            // for the base directory itself.
            File filePath=new File(basePath+(TextUtils.isEmpty(path)?"":path));
            if(filePath.exists()){
                // 过滤掉匹配规则的额文件或文件夹
                if(!matchesAnyPattern(excludeRule, path)){
                    if(filePath.isFile()){
                        // includePath is the parent's relative path, so a file at "a/b.txt" goes
                        // under folder "a" in the zip and a top-level file goes under "". The one
                        // ZipParameters object is changed before every add.
                        zipParameters.setRootFolderInZip(includePath);
                        zipArchive.addFile(filePath,zipParameters);
                    }else{
                        // list returns null for a directory that cannot be read, and that
                        // directory then adds nothing.
                        String files[] = filePath.list();
                        if (files != null) {
                            for (int i = 0; i < files.length; i++) {
                                // Child paths are joined with File.separator, so patterns must use
                                // that separator, e.g. "shared_prefs/.*\\.xml".
                                addFilesToZip(basePath, path, (TextUtils.isEmpty(path)?files[i]:(path+File.separator+files[i])), zipArchive, zipParameters, packageName, includeRule, excludeRule);
                            }
                        }
                    }
                }
            }
        }else if(!includeRule.isEmpty() && excludeRule.isEmpty()){
            File filePath=new File(basePath+(TextUtils.isEmpty(path)?"":path));
            if(filePath.exists()){
                if(filePath.isFile()){
                    // In include mode only files are tested, and every directory is walked
                    // whatever its name, so a pattern must match a file's full relative path, e.g.
                    // "databases/.*".
                    if(matchesAnyPattern(includeRule, path)){
                        zipParameters.setRootFolderInZip(includePath);
                        zipArchive.addFile(filePath,zipParameters);
                    }
                }else{
                    String files[] = filePath.list();
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            addFilesToZip(basePath, path, (TextUtils.isEmpty(path)?files[i]:(path+File.separator+files[i])), zipArchive, zipParameters, packageName, includeRule, excludeRule);
                        }
                    }
                }
            }

        }
    }

    public static boolean backupSandbox(Context context,File backupPath, String packageName) throws Exception {
        // If no rule is stored, the files section is missing, or all three sections are null, the
        // method returns false before any zip is created.
        String rule = BoxPrefs.getBackupRule();
        if(TextUtils.isEmpty(rule)){
            return false;
        }

        ConfigBean.BackupRule backupRule=new Gson().fromJson(rule, ConfigBean.BackupRule.class);
        ConfigBean.BackupRule.BackupFiles backupFiles = backupRule.getFiles();
        if(backupFiles==null){
            return false;
        }

        ConfigBean.BackupRule.DataData rule1 = backupFiles.getData();
        ConfigBean.BackupRule.SdcardData rule2 = backupFiles.getSdcardData();
        ConfigBean.BackupRule.SdcardRoot rule3 = backupFiles.getSdcardRoot();

        List<String> include1 = new ArrayList<>();
        List<String> exclude1 = new ArrayList<>();
        List<String> include2 = new ArrayList<>();
        List<String> exclude2 = new ArrayList<>();
        List<String> include3 = new ArrayList<>();
        List<String> exclude3 = new ArrayList<>();

        if (rule1 == null && rule2 == null && rule3 == null) {
            return false;
        }

        if(rule1!=null){
            if(rule1.getInclude()!=null){
                include1.addAll(rule1.getInclude());
            }
            if(rule1.getExclude()!=null){
                exclude1.addAll(rule1.getExclude());
            }
        }
        if(rule2!=null){
            if(rule2.getInclude()!=null){
                include2.addAll(rule2.getInclude());
            }
            if(rule2.getExclude()!=null){
                exclude2.addAll(rule2.getExclude());
            }
        }
        if(rule3!=null){
            if(rule3.getInclude()!=null){
                include3.addAll(rule3.getInclude());
            }
            if(rule3.getExclude()!=null){
                exclude3.addAll(rule3.getExclude());
            }
        }

        // Creates the backup folder and any missing parents.
        backupPath.mkdirs();
        String data1 = AppUtils.getSandboxDataPath(packageName);
        File dataFile = new File(backupPath, "data.zip");
        ZipFile dataZip = new ZipFile(dataFile);
        // Entry names are encoded in GBK instead of the library default.
        dataZip.setFileNameCharset("GBK");
        if(!TextUtils.isEmpty(data1)) {
            File file1=new File(data1);
            new ArrayList<>();
            // Rebuilding the path from parent and name with one trailing separator turns
            // ".../sandbox/0/pkg/" into ".../sandbox/0/pkg/" with exactly one slash. Passing ""
            // starts the walk at the directory itself.
            addFilesToZip(file1.getParent()+File.separator+file1.getName()+File.separator,null,"", dataZip,
                    createZipParameters(),packageName,include1,exclude1);
        }

        // String.format always returns text here, so data2 is never empty and the block below
        // always runs.
        String data2 = String.format(appDataPathFormat, context.getPackageName(), packageName);

        File sdcardFile = new File(backupPath, "SdcardData.zip");
        ZipFile sdcardZip = new ZipFile(sdcardFile);
        sdcardZip.setFileNameCharset("GBK");
        if(!TextUtils.isEmpty(data2)) {
            File file2=new File(data2);
            addFilesToZip(file2.getParent()+File.separator+file2.getName()+File.separator,null,"", sdcardZip,
                    createZipParameters(),packageName,include2,exclude2);
        }

        String data3 = String.format(sdcardRootPath, context.getPackageName(), packageName);

        File sdcardRootFile = new File(backupPath, "SdcardRoot.zip");
        ZipFile sdcardRootZip = new ZipFile(sdcardRootFile);
        sdcardRootZip.setFileNameCharset("GBK");
        if(!TextUtils.isEmpty(data3)) {
            File file3=new File(data3);
            addFilesToZip(file3.getParent()+File.separator+file3.getName()+File.separator,null,"", sdcardRootZip,
                    createZipParameters(),packageName,include3,exclude3);
        }
        // Returns true once all three walks finish, even when a source directory was missing and
        // its zip received nothing.
        return true;
    }



    /**
     * 检查一个路径是否匹配一个正则匹配规则列表
     */
    public static boolean matchesAnyPattern(List<String> pathPatterns, String path){
        // A null or empty list matches nothing.
        if(pathPatterns==null || pathPatterns.isEmpty()){
            return false;
        }

        for(String pattern:pathPatterns){
            // String.matches needs the whole path to match, so the pattern "cache" does not match
            // "cache/a.txt", while "cache.*" does.
            if(path.matches(pattern)){
                return true;
            }
        }

        return false;
    }

}
