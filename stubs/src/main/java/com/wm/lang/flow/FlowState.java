/*
 * Stand-in for webMethods Integration Server: the state of a running flow service, its pipeline and current step.
 */
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowState {

    /** The step being run, null between steps. */
    public Object state;

    private final IData pipeline;

    public FlowState(IData pipeline) {
        this.pipeline = pipeline;
    }

    public IData getPipeline() {
        return pipeline;
    }

    public void invokeNode(FlowElement element) {
        state = element;
        element.invoke(this);
    }

    public void pop() {
        state = null;
    }
}
