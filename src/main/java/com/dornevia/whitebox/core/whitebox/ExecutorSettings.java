/*
 * Plain mutable holder for the wait, error and success messages, the repeat-on-error and
 * show-message flags, a minimum wait and a timeout; nothing here uses the values, which are only
 * stored and returned.
 */
package com.dornevia.whitebox.core.whitebox;

public class ExecutorSettings {

    private String waitMessage;
    private String errorMessage;
    private String successMessage;
    /**
     * The three flags default to false, so a default instance shows no messages and does not
     * repeat.
     */
    private boolean repeatOnError = false;
    private boolean showErrorMessage = false;
    private boolean showSuccessMessage = false;
    /**
     * The full constructor does not set this, so it stays 0 unless setMinWait is called.
     */
    private long minWait = 0;
    /**
     * No unit or range is enforced here. It stays 0 when the no-argument constructor is used.
     */
    private int timeout;

    /**
     * Leaves all three messages null and the timeout 0; values are meant to be filled in through
     * the setters.
     */
    public ExecutorSettings() {

    }

    /**
     * Sets every field except minWait, which keeps its default of 0.
     */
    public ExecutorSettings(String waitMessage, String errorMessage, String successMessage,
                            boolean repeatOnError, boolean showErrorMessage, boolean showSuccessMessage, int timeout) {
        this.waitMessage = waitMessage;
        this.errorMessage = errorMessage;
        this.successMessage = successMessage;
        this.repeatOnError = repeatOnError;
        this.showErrorMessage = showErrorMessage;
        this.showSuccessMessage = showSuccessMessage;
        this.timeout = timeout;
    }

    public String getWaitMessage() {
        return this.waitMessage;
    }

    public void setWaitMessage(String waitMessage) {
        this.waitMessage = waitMessage;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getSuccessMessage() {
        return this.successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }

    public boolean isRepeatOnError() {
        return this.repeatOnError;
    }

    public void setRepeatOnError(boolean repeatOnError) {
        this.repeatOnError = repeatOnError;
    }

    public boolean isShowSuccessMessage() {
        return this.showSuccessMessage;
    }

    public void setShowSuccessMessage(boolean showSuccessMessage) {
        this.showSuccessMessage = showSuccessMessage;
    }

    public boolean isShowErrorMessage() {
        return this.showErrorMessage;
    }

    public void setShowErrorMessage(boolean showErrorMessage) {
        this.showErrorMessage = showErrorMessage;
    }

    public long getMinWait() {
        return minWait;
    }

    public void setMinWait(long minWait) {
        this.minWait = minWait;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }


}
