/*
 * Stand-in for webMethods Integration Server: a map step that copies the value at one pipeline path to another.
 */
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapCopy extends FlowElement {

    public Object fromPath;
    public Object toPath;

    public FlowMapCopy(String fromPath, String toPath) {
        this.fromPath = fromPath;
        this.toPath = toPath;
    }

    @Override
    public void invoke(FlowState state) {
        copy(state.getPipeline(), state.getPipeline(), state.getPipeline());
    }

    public void copy(IData from, IData to, IData pipeline) {
        to.put((String) toPath, from.get(fromPath));
    }
}
