// Stand-in for com.baoyachi.stepview.bean.StepBean: one step of a HorizontalStepView, its label and
// its state (1 = completed, otherwise not yet).
package com.baoyachi.stepview.bean;

public class StepBean {
    private final String name;
    private final int state;

    public StepBean(String name, int state) {
        this.name = name;
        this.state = state;
    }

    /** Used by the stand-in HorizontalStepView. */
    public String getName() {
        return name;
    }

    /** Used by the stand-in HorizontalStepView. */
    public int getState() {
        return state;
    }
}
