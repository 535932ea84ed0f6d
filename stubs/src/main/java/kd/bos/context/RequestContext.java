// Stand-in for the platform's request context (kd.bos): the user working now (id 1 unless a test or run sets it).
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
