/*
 * Single-method callback carrying an error code and its description.
 */
package io.flutter.plugins.camera;

@FunctionalInterface
interface ResultCallback {
    void onResult(String errorCode, String errorDescription);
}
