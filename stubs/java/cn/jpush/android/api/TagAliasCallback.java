/* Stand-in for JPush's TagAliasCallback (not served by Maven Central / native only), written from the callers. */
package cn.jpush.android.api;

import java.util.Set;

/** Result of JPushInterface.setAliasAndTags, called on the main thread; code 0 is success. */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
