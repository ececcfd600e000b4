/*
 * Stand-in for webMethods Integration Server: a flow step that retries a service; here it only prints the service name.
 */
package com.wm.lang.flow;

public class FlowRetry extends FlowElement {

    public Object service;

    public FlowRetry(String service) {
        this.service = service;
    }

    @Override
    public void invoke(FlowState state) {
        System.out.println("retry " + service);
    }
}
