// Stand-in for the native TIFF decoder library, which no registry serves: the same static calls,
// decoding for real with the JDK's own TIFF reader (javax.imageio). Width, height and pixels always
// refer to the last file opened.
package com.tiffdecoder;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class TiffDecoder {
    private static BufferedImage page;

    /** 0 when the file's first page was read, -1 otherwise. */
    public static synchronized int nativeTiffOpen(String path) {
        try {
            page = ImageIO.read(new File(path));
        } catch (Exception e) {
            page = null;
        }
        return page == null ? -1 : 0;
    }

    public static synchronized int nativeTiffGetWidth() {
        return page == null ? 0 : page.getWidth();
    }

    public static synchronized int nativeTiffGetHeight() {
        return page == null ? 0 : page.getHeight();
    }

    /** The first page's pixels as ARGB, row by row. */
    public static synchronized int[] nativeTiffGetBytes() {
        int width = nativeTiffGetWidth();
        int height = nativeTiffGetHeight();
        return page == null ? new int[0] : page.getRGB(0, 0, width, height, null, 0, width);
    }

    public static synchronized void nativeTiffClose() {
        page = null;
    }
}
