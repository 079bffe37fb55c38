/*
 * Builds request objects bound to one endpoint; each request gets a task callback holding this
 * factory and the given arguments, and no work happens until the request runs. SOAP_HEADER and
 * SOAP_FOOTER open and close a SOAP 1.2 envelope and body, so a request body belongs between them.
 */
package app.social.facebook2;

import app.social.task.BatchRequest;
import app.social.task.PageRequest;
import app.social.task.PendingResult;
import app.social.task.PostRequest;
import app.facebook.Friend;

public final class SoapRequestFactory {

    public static String SOAP_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>";
    public static String SOAP_FOOTER = "</soap12:Body></soap12:Envelope>";

    public String endpoint;

    public SoapRequestFactory(String endpoint) {
        super();
        this.endpoint = endpoint;
    }

    public final PageRequest createPageRequest(String name, int start, int count) {
        PageRequest request = new PageRequest();
        request.setCallback(new PageFetchTask(this, name, start, count));
        return request;
    }

    public final BatchRequest createBatchRequest(String name, Friend[] array) {
        BatchRequest request = new BatchRequest();
        request.setCallback(new UpdateNetworkFriendsTask(this, name, array));
        return request;
    }

    public final PendingResult createQueryRequest(String name, int leaderboardId, int start, int end, int count) {
        PendingResult request = new PendingResult();
        // The fourth task argument is always 0 here; the start, end and count are passed through
        // unchanged.
        request.setCallback( new LeaderboardRangeTask(this, name, leaderboardId, 0, start, end, count));
        return request;
    }

    public final PostRequest createPostRequest(int oper, String name, String token, String extra) {
        PostRequest request = new PostRequest();
        // The task keeps a reference to this factory, which gives it access to the endpoint.
        request.setCallback(new NetworkSignInTask(this, 1, name, token, extra));
        return request;
    }
}
