/*
 * Stand-in for webMethods Integration Server: a step of a flow service.
 */
package com.wm.lang.flow;

public abstract class FlowElement {

    /** Runs this step on the pipeline of the given flow state. */
    public abstract void invoke(FlowState state);
}
