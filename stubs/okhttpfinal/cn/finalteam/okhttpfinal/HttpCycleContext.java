// Stand-in for cn.finalteam.okhttpfinal (not served): the members this app calls, written from its callers.
package cn.finalteam.okhttpfinal;

/**
 * Owner of requests: its key groups them, so that HttpTaskHandler.removeTask(key) drops their callbacks.
 */
public interface HttpCycleContext {
    String getHttpTaskKey();
}
