/*
 * Stand-in for webMethods Integration Server: starts the thread "webMethods Integration Server", which reads flow
 * steps from standard input, one a line, runs each and prints the pipeline after it.
 */
package com.wm.app.b2b.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRetry;
import com.wm.lang.flow.FlowState;

public class Server {

    private static final String STEPS = "set PATH VALUE | copy FROM TO | delete PATH | foreach IN,... OUT"
        + " | invoke SERVICE | mapinvoke SERVICE | retry SERVICE";

    public static void main(String[] args) throws InterruptedException {
        Thread integrationServer = new Thread(Server::run, "webMethods Integration Server");
        integrationServer.start();
        integrationServer.join();
    }

    private static void run() {
        FlowState flowState = new FlowState(new IData());
        System.out.println("Integration Server stand-in ready, one step a line: " + STEPS);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = in.readLine()) != null) {
                FlowElement element = (FlowElement) element(line.trim().split("\\s+", 3));
                if (element == null) {
                    System.out.println("unknown step '" + line + "', steps: " + STEPS);
                    continue;
                }
                flowState.invokeNode(element);
                flowState.pop();
                System.out.println("pipeline: " + flowState.getPipeline());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Typed Object, so that verifying this class loads no flow class before the server thread runs. */
    private static Object element(String[] step) {
        if (step.length == 3) {
            switch (step[0]) {
            case "set":
                return new FlowMapSet(step[1], step[2]);
            case "copy":
                return new FlowMapCopy(step[1], step[2]);
            case "foreach":
                return new FlowMapForEach(step[1], step[2]);
            }
        } else if (step.length == 2) {
            switch (step[0]) {
            case "delete":
                return new FlowMapDelete(step[1]);
            case "invoke":
                return new FlowInvoke(step[1]);
            case "mapinvoke":
                return new FlowMapInvoke(step[1]);
            case "retry":
                return new FlowRetry(step[1]);
            }
        }
        return null;
    }
}
