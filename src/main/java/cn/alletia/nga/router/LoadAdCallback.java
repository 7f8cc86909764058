/*
 * A pair of success and failure callbacks; failure carries its cause as a Throwable.
 */
package cn.alletia.nga.router;

/**
 * @brief 广告加载回调
 */
public interface LoadAdCallback {
    void success();
    void fail(Throwable e);
}
