/*
 * Names cache files by the MD5 encoding of their url, and returns the raw url when encoding
 * throws.
 */
package com.dormetix.media.videocache;

import com.dormetix.media.videocache.file.FileNameGenerator;
import com.dormetix.utils.Utils4Unity;

public class JXFileNameGenerator implements FileNameGenerator{
    @Override
    public String generate(String url) {
        try {
            return Utils4Unity.EncoderByMd5(url);
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }
    }
}
