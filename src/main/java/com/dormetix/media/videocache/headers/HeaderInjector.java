/*
 * Declares one method returning a string-to-string map for a given URL.
 */
package com.dormetix.media.videocache.headers;

import java.util.Map;

public interface HeaderInjector {
    Map<String,String> addHeaders(String url);
}
