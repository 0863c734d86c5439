package com.itko.lisa.invoke.api.coordinator;

/**
 * Stand-in for the registry server's VseVirtualService API type (the server's own is not
 * published): the settings of one virtual service on a VSE.
 */
public class VseVirtualService {

    private String name;
    private String href;
    private String modelName;
    private int capacity;
    private int thinkScale;
    private boolean autoRestartEnabled;
    private String executionMode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getThinkScale() {
        return thinkScale;
    }

    public void setThinkScale(int thinkScale) {
        this.thinkScale = thinkScale;
    }

    public boolean isAutoRestartEnabled() {
        return autoRestartEnabled;
    }

    public void setAutoRestartEnabled(boolean autoRestartEnabled) {
        this.autoRestartEnabled = autoRestartEnabled;
    }

    public String getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(String executionMode) {
        this.executionMode = executionMode;
    }
}
