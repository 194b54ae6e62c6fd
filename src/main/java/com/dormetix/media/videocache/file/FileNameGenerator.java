/*
 * Declares one method that derives a string from a given URL string.
 */
package com.dormetix.media.videocache.file;

public interface FileNameGenerator {
    String generate(String url);
}
