// Stand-in for the platform's operation (kd.bos): its key.
package kd.bos.form.operate;

public class AbstractOperate {

    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
