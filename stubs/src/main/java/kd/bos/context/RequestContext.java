// Stand-in for the platform's request context (kd.bos): the user working now (id 1 unless a test or run sets it)
// and the organisation the user works in (0, none, unless set); a new bill takes it as its main organisation.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
