package com.kakao.game.promo.ad;

import com.kakao.game.promo.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stand-in for the promo SDK's ad file: a file that an ad's HTML names, downloaded to a local path.
 */
public class AdFile {
    public final String name;
    final String url;
    private String path;

    AdFile(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    void download(File dir) {
        try {
            dir.mkdirs();
            File local = File.createTempFile("promo-" + name + "-", null, dir);
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(local);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            path = local.getAbsolutePath();
        } catch (Exception e) {
            Logger.log("AdFile", "download of %s failed: %s", url, e);
        }
    }
}
