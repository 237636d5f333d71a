// Stand-in for MPAndroidChart (not served): a chart is a renderer, so this keeps the data and settings the app gives it.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
