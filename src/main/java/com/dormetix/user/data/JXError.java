/*
 * Describes a request outcome as a type, a numeric code and a raw message, built through the
 * static factories or CREATOR because the field constructor is private. succeed() tests for the
 * none type. getErrorMessage() turns the fields into user-facing Chinese text and caches it in a
 * field that is not parcelled, so it is rebuilt on demand after unparcelling.
 */
package com.dormetix.user.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class JXError implements Parcelable {
    /**
     * Lazily built display text; null or empty means it has not been built yet.
     */
    private String errorMessage;


    /**
     * Values stored in type: each factory fixes one of them, and getErrorMessage branches on them.
     */
    public static final int ERROR_TYPE_NONE   = 0;
    public static final int ERROR_TYPE_NETWORK= 1;
    public static final int ERROR_TYPE_SERVER = 2;
    public static final int ERROR_TYPE_HTTP   = 3;
    public static final int ERROR_TYPE_OTHER  = 4;


    private int type;
    private int code;
    private String message;

    private JXError(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public static JXError serverError(int errorCode, String errorMsg){
        return new JXError(ERROR_TYPE_SERVER, errorCode, errorMsg);
    }

    public static JXError httpError(int errorCode){
        return new JXError(ERROR_TYPE_HTTP, errorCode, "HTTP ERROR " + errorCode);
    }

    public static JXError networkError(){
        return new JXError(ERROR_TYPE_NETWORK, 0, "network error");
    }

    /**
     * Uses the cause's message when a cause exists, otherwise the throwable's own message. Either
     * may be null, and a null throwable throws here.
     */
    public static JXError otherError(Throwable throwable){
        Throwable cause = throwable.getCause();
        return new JXError(ERROR_TYPE_OTHER, 0, cause != null ? cause.getMessage() : throwable.getMessage());
    }

    public static JXError success(){
        return new JXError(ERROR_TYPE_NONE, 0, null);
    }

    public boolean succeed(){
        return type == ERROR_TYPE_NONE;
    }

    public int getType(){
        return type;
    }

    public int getCode(){
        return code;
    }

    /**
     * 获取ERROR信息，用此方法而不用直接获取ERROR信息。此信息可直接展示给用户。
     */
    public String getErrorMessage(){
        // Only the server and HTTP branches reach the store below. Network and other return fixed
        // text without caching it. The none type stores an empty string, which fails the isEmpty
        // check, so it is rebuilt on each call.
        if (TextUtils.isEmpty(errorMessage)) {
            StringBuffer buffer = new StringBuffer();
            if (type == ERROR_TYPE_SERVER) {
                buffer.append("服务器错误: ");
                // The code follows the prefix with no separator, so server code 10001 yields the
                // prefix, then 10001, then the user-exists text.
                buffer.append(code);
                switch (code) {
                    case 2:
                        buffer.append("验证码已失效，请重新发送");
                        break;
                    case 400:
                        buffer.append("验证码为4位数字");
                        break;
                    case 10001:
                        buffer.append("用户已存在");
                        break;
                    case 10005:
                        buffer.append("faceID不匹配");
                        break;
                    default:
                        // Unlisted codes fall back to the server's raw message; StringBuffer
                        // appends a null message as the text null.
                        buffer.append(message);
                        break;
                }
            } else if (type == ERROR_TYPE_NETWORK) {
                return "网络错误，请检查网络后重试";
            } else if (type == ERROR_TYPE_HTTP) {
                buffer.append("HTTP错误：");
                buffer.append(code);
            } else if (type == ERROR_TYPE_OTHER){
                return "未知错误";
            }
            errorMessage = buffer.toString();
        }
        return errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.code);
        dest.writeString(this.message);
    }

    protected JXError(Parcel in) {
        this.type = in.readInt();
        this.code = in.readInt();
        this.message = in.readString();
    }

    public static final Creator<JXError> CREATOR = new Creator<JXError>() {
        @Override
        public JXError createFromParcel(Parcel source) {
            return new JXError(source);
        }

        @Override
        public JXError[] newArray(int size) {
            return new JXError[size];
        }
    };
}
