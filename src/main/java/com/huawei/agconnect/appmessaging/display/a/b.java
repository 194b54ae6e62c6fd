/*
 * Singleton that names each image file by the SHA-256 hash of its URL inside an
 * AGConnectAppMessaging folder under the app's files directory. a(Context) must be called first.
 * a(Set) then skips URLs it has already seen and starts a download through c.a for each missing
 * file. a(List) gathers URLs via j.a for matching stored message ids and deletes their files.
 */
package com.huawei.agconnect.appmessaging.display.a;

import android.content.Context;

import com.huawei.agconnect.appmessaging.internal.j;
import com.huawei.agconnect.appmessaging.internal.server.AppMessagingResponse;
import com.huawei.agconnect.common.api.Logger;
import com.huawei.agconnect.common.api.SHAWrapper;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Downloads, locates and deletes the images of in-app messages
 */
public class b {
    private static b instance = new b();
    /**
     * Null until a(Context) is called; a(String) and b(String) read it through b(Context), which
     * dereferences it.
     */
    private Context context;
    /**
     * Only grows, so each URL reaches the download step at most once per process, even if that
     * download later fails.
     */
    private Set<String> requestedUrls = new HashSet<>();

    private b() {}

    public static b a() {
        return instance;
    }

    /**
     * Returns early when the hashed file already exists. Otherwise it passes the same hash to c.a,
     * so the finished file lands at the path that a(url) computes.
     */
    private void b(String url) {
        File imageFile = a(url);
        if (imageFile == null) {
            return;
        }

        if (imageFile.exists()) {
            return;
        }
        File imageDir = b(context);
        c.a(url, SHAWrapper.sha256Encrypt(url), imageDir);
    }

    private void b(Set<String> imageUrlsToDelete) {
        String imgUrl;
        File file;
        Iterator<String> it = imageUrlsToDelete.iterator();
        while (it.hasNext()) {
            imgUrl = it.next();
            file = a(imgUrl);

            if (file == null) {
                continue;
            }

            // A failed delete is logged and the loop moves on to the next URL.
            if (file.exists() && !file.delete()) {
                Logger.e("ImageManager", "delete image error");
            }
        }
    }

    public File a(String url) {
        File directory = b(context);
        String imgUrl = SHAWrapper.sha256Encrypt(url);
        return new File(directory, imgUrl);
    }

    public void a(Context context) {
        this.context = context;
    }

    /**
     * Returns early when the stored data or its message list is missing or empty. Every requested
     * id is compared with every non-null message, and the HashSet merges URLs shared by several
     * messages.
     */
    public void a(List<Long> messagesToDelete) {
        if (com.huawei.agconnect.appmessaging.internal.storage.a_2.a().b() == null) {
            return;
        }

        if (com.huawei.agconnect.appmessaging.internal.storage.a_2.a().b().getMessages() == null
                || com.huawei.agconnect.appmessaging.internal.storage.a_2.a().b().getMessages().size() <= 0) {
            return;
        }

        List<AppMessagingResponse.Message> messages = com.huawei.agconnect.appmessaging.internal.storage.a_2.a().b()
                .getMessages();
        long messageId;
        Set imageUrlsToDelete = new HashSet();
        for (Long id : messagesToDelete) {
            messageId = id;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i) == null) {
                    continue;
                }
                if (messages.get(i).getId() == messageId) {
                    imageUrlsToDelete.addAll(j.a(messages.get(i)));
                }
            }
        }
        if (imageUrlsToDelete.size() > 0) {
            b(imageUrlsToDelete);
        }
    }

    public void a(Set<String> imageUrls) {

        if (context == null) {
            Logger.e("ImageManager", "you must call init method at first");
            return;
        }

        for (String url : imageUrls) {
            if (requestedUrls.contains(url)) {
                continue;
            }
            requestedUrls.add(url);
            b(url);
        }
    }

    /**
     * If the path exists as a plain file, isDirectory is false and mkdir fails, so null is
     * returned; mkdir creates only this one folder level.
     */
    public File b(Context context) {
        File directory = new File(context.getFilesDir(), "AGConnectAppMessaging");
        if (!directory.exists() || !directory.isDirectory()) {
            if (!directory.mkdir()) {
                Logger.e("ImageManager", "create dir failed");
                return null;
            }
        }
        return directory;
    }
}
