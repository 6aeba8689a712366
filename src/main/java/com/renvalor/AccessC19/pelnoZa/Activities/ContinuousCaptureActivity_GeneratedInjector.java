/*
 * Declares the method Hilt uses to inject dependencies into ContinuousCaptureActivity.
 */
package com.renvalor.AccessC19.pelnoZa.Activities;

public interface ContinuousCaptureActivity_GeneratedInjector {
    void injectContinuousCaptureActivity(ContinuousCaptureActivity continuousCaptureActivity);
}
