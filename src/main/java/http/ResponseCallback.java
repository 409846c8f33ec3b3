package http;

/**
 * Reply of a cloud-service call, delivered on the main thread.
 */
public interface ResponseCallback {
    /**
     * @return whether the reply was a business success
     */
    boolean onSuccess(String body, HttpResponse response);

    void onFailure(String msg, Exception e, HttpResponse response);
}
