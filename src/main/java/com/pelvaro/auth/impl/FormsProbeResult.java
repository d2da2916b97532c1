/*
 * Carries the outcome of a forms probe in three package-visible fields that callers set directly,
 * and formats them for logging.
 */
package com.pelvaro.auth.impl;

/** Result of the FormsProbe operation */
class FormsProbeResult {
    @Override
    public String toString() {
        return String.format("FormsProbeResult probeWasSuccessful(%s) supportsForms(%s) optionalFormsStartPath(%s)",
                             probeWasSuccessful, supportsForms, optionalFormsStartPath);
    }
    boolean probeWasSuccessful;
    boolean supportsForms;
    String optionalFormsStartPath;
}
