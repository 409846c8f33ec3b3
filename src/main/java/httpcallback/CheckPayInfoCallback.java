package httpcallback;

import http.HttpCallback;

/**
 * Reply of a pay check or pay info sent to the shop server; the body is parsed by the caller.
 */
public interface CheckPayInfoCallback extends HttpCallback {
}
