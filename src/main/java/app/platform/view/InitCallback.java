/*
 * Callback receiving one boolean that reports whether an initialization succeeded.
 */
package app.platform.view;

public interface InitCallback {
    void onResult(boolean isSuc);
}
