/*
 * Base loader that reads a product name from an asset properties file and copies plugin files from
 * assets into app storage. It skips the copy when an existing file's MD5 matches the value listed
 * for it. The single instance is a JavaAdpLoader created on the first call to instance().
 * JavaAdpLoader calls initPath before release, because mProductName, set there, is part of the
 * target paths it builds.
 */
package cn.alletia.nga.shell.loader;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import cn.alletia.nga.shell.StreamUtil;
import cn.uc.gamesdk.ISdk;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * 1. 负责提供加载插件的能力
 * 2. 将assets下的内容，拷贝到内部存储目录
 */

public abstract class AdpLoader {

    private static final boolean USE_JNI = false;

    private static final String CLASS_NAME = AdpLoader.class.getSimpleName();
    public static final String ASSET_SDK_INFO = "adpsdk/config/adp_sdk.dat";
    private static final String KEY_PRODUCT = "product";
    protected static final String LOADER_LIB_NAME = "adpsdk";
    private static final String LIB_LIST_FILE_NAME = "list";
    /**
     * The nested holder class is initialised only on first access, so the JVM builds the instance
     * lazily and exactly once.
     */
    private static final class InstanceHolder {
        public static final AdpLoader INSTANCE = new JavaAdpLoader();
    }
    public static final AdpLoader instance(){
        return InstanceHolder.INSTANCE;
    }

    protected AdpLoader(){}
    protected String mProductName;

    /**
     * A missing asset, a read error or an empty product value all leave mProductName as the empty
     * string rather than null.
     */
    protected void initPath(Application application){

        String productName = "";
        InputStream in = null;
        try {
            Properties properties = new Properties();
            in = application.getAssets().open(ASSET_SDK_INFO);
            if (in != null) {
                properties.load(in);
                productName = properties.getProperty(KEY_PRODUCT);
                if(productName==null||productName.isEmpty()){
                    productName = "";
                    Log.e("AdpGameSDk","Read Product empty");
                }
                Log.e("AdpGameSDk","Finally Product:"+productName);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }finally {
            StreamUtil.close(in);
        }
        mProductName = productName;
    }

    protected final boolean release(final AssetManager assets, final String assetPath, final String targetPath, final String libname) {

        // The list is a properties file mapping each library name to its expected MD5. For libname
        // adpsdk.apk this reads adpsdk/lib/list and copies adpsdk/lib/adpsdk.apk, with both paths
        // built from assetFolder().
        final String prefix = assetFolder();
        InputStream listin = null;
        final String listFileName = prefix + File.separator + LIB_LIST_FILE_NAME;
        final Properties list = new Properties();
        try {
            listin = assets.open(listFileName);
            list.load(listin);
        } catch (final IOException e) {
            e.printStackTrace();
            Log.e(CLASS_NAME, "release:" + "list文件读取失败");
            return false;
        }finally {
            close(listin);
        }



        final String md5 = list.getProperty(libname);

        // A library absent from the list is never copied and counts as a failure.
        if (null == md5 || "".equals(md5)) {
            return false;
        }

        final String to = targetPath + File.separator + libname;

        final File file = new File(to);
        // An existing file whose lowercase hex MD5 matches is kept as is. On a mismatch or an
        // unreadable file, the file is deleted and copied again.
        if (file.exists()) {
            final String localMd5 = getFileMD5(file);
            if (null == localMd5 || !localMd5.equals(md5)) {
                file.delete();
            } else {
                return true;
            }
        }

        final File targetDir = new File(targetPath);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = assets.open(prefix + File.separator + libname);
            // Passing false truncates any leftover file, so the copy replaces it entirely.
            out = new FileOutputStream(to, false);
            byte[] buf = new byte[1024];

            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException ex) {
            Log.e(CLASS_NAME, "release:" + "释放assets插件失败");
            return false;
        }finally {
            close(out);
            close(in);
        }
    }

    protected String assetFolder() {
        return AdpLoader.LOADER_LIB_NAME + File.separator + "lib";
    }

    private final void close(Closeable closeable){
        if(closeable!=null){
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract ISdk getSdkDelegate(final Application application);


    /**
     * Returns null for a path that is not a regular file, or when hashing fails.
     */
    private final String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return toHexString(digest.digest());
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first. For byte -1, int promotion makes
     * b >>> 4 equal 0x0fffffff, and masking with 0xf still gives f, so the pair is ff. A 16-byte
     * MD5 digest yields 32 characters.
     */
    private final String toHexString(byte[] bytes) {
        char hexChars[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        int j = bytes.length;
        char str[] = new char[j * 2];
        int k = 0;
        for (int i = 0; i < j; i++) {
            byte b = bytes[i];
            str[k++] = hexChars[b >>> 4 & 0xf];
            str[k++] = hexChars[b & 0xf];
        }
        return new String(str);
    }
}
