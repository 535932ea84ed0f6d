// Stand-in for the platform's operation result (kd.bos): success, the messages of a failure, and its validation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<String> messages = new ArrayList<>();
    private final ValidateResult validateResult = new ValidateResult();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    public void addError(String message) {
        messages.add(message);
        validateResult.success = false;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** Whether the operation's checks passed. */
    public static class ValidateResult {

        private boolean success = true;

        public boolean isSuccess() {
            return success;
        }
    }
}
