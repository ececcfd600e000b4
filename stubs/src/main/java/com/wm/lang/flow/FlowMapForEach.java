/*
 * Stand-in for webMethods Integration Server: a loop over a comma list, giving the out path its items one pass at a time.
 */
package com.wm.lang.flow;

public class FlowMapForEach extends FlowElement {

    public Object inarrayPathInfo;
    public Object outarrayPathInfo;

    public FlowMapForEach(String in, String out) {
        this.inarrayPathInfo = in;
        this.outarrayPathInfo = out;
    }

    @Override
    public void invoke(FlowState state) {
        loop(state);
    }

    public void loop(FlowState state) {
        for (String item : ((String) inarrayPathInfo).split(",")) {
            state.getPipeline().put((String) outarrayPathInfo, item);
        }
    }
}
